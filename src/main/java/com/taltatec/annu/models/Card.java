/*
 * A stored memory card whose type is drawn at random from 1 to 9 and which records its place in
 * the board list and whether it is face up.
 */
package com.taltatec.annu.models;

import io.realm.RealmObject;

@SuppressWarnings("unused")
public class Card extends RealmObject {
    private int type;
    private int listPosition;
    private boolean open;
    public Card(){
        // Casting a value in [0, 9) to int gives 0 to 8, so the type is 1 to 9.
        this.type = (int) (Math.random() * 9) + 1;
    }
    /**
     * Copies only the type, making the matching half of a pair; listPosition and open keep their
     * defaults of 0 and false.
     */
    public Card(Card clone){
        this.type = clone.getType();
    }
    public boolean isOpen() {
        return open;
    }
    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getType() {
        return type;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }
}
