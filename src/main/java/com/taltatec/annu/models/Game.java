/*
 * Builds and holds a stored memory-game board. The difficulty constructor sets the timer, the
 * column count and strokeCount, then fills the card list with random pairs plus one extra card,
 * shuffles the list and numbers each card by its index. Later moves change the timer, the
 * opened-pair count and the stored open card through the setters, and Repository saves the whole
 * object.
 */
package com.taltatec.annu.models;

import com.taltatec.annu.tools.Constant;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class Game extends RealmObject {
    @PrimaryKey
    int id;
    private int timer;
    private RealmList<Card> cards;
    private int columnsCount;
    private int strokeCount;
    private int pairsOpened;
    private Card openCard;
    private int openCardPosition;

    public Game() {
        // Every Game built here gets id 10, so saving one replaces the stored row with the same
        // primary key.
        this.id = 10;
        this.cards = new RealmList<>();
        this.openCard = null;
        this.openCardPosition = 0;
    }

    Game(int type) {
        this.id = 10;
        this.cards = new RealmList<>();
        this.openCard = null;
        this.openCardPosition = 0;
        // A type that matches no case leaves timer, columnsCount and strokeCount at 0 and the card
        // list empty.
        switch (type) {
            case Constant.EASY:
                timer = 30;
                columnsCount = 3;
                strokeCount = 3;
                createRandomList(9);
                break;
            case Constant.MEDIUM:
                timer = 40;
                columnsCount = 5;
                strokeCount = 3;
                createRandomList(15);
                break;
            case Constant.HARD:
                timer = 60;
                columnsCount = 5;
                strokeCount = 5;
                createRandomList(25);
                break;
        }
    }


    /**
     * For count 9 this adds 4 cards, clones them to make 8, then adds one more for 9; 15 gives 7,
     * then 14, then 15, and 25 gives 12, then 24, then 25. The last card has its own random type,
     * which may equal another card's type.
     */
    private void createRandomList(int count) {
        addItems(count / 2);
        addCloneCards();
        addItems(1);
        Collections.shuffle(cards);
        // Positions are set after shuffling, so each card's listPosition equals its index in the
        // shuffled list.
        setListPositions(cards);
    }

    private void addItems(int count) {
        for (int i = 0; i < count; i++) {
            cards.add(new Card());
        }
    }

    private void addCloneCards() {
        // The loop runs over a copy because it appends to cards, which would otherwise grow while
        // being traversed.
        List<Card> cardsCopy = new ArrayList<>(cards);
        for (Card cloneCard : cardsCopy) {
            cards.add(new Card(cloneCard));
        }
    }

    private void setListPositions(List<Card> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setListPosition(i);
        }
    }

    public int getTimer() {
        return timer;
    }

    public RealmList<Card> getCards() {
        return cards;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    public void minusTimer(int value) {
        timer-=value;
    }

    public void plusTimer(int value) {
        timer+=value;
    }

    public int getPairsOpened() {
        return pairsOpened;
    }

    public Card getOpenCard() {
        return openCard;
    }

    public void setOpenCard(Card openCard) {
        this.openCard = openCard;
    }

    public int getOpenCardPosition() {
        return openCardPosition;
    }

    public void setOpenCardPosition(int openCardPosition) {
        this.openCardPosition = openCardPosition;
    }

    public void pairsOpenedPlus() {
        this.pairsOpened++;
    }

}
