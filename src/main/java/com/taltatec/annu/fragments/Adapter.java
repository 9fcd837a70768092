/*
 * Shows game cards in a RecyclerView grid where every row has the same fixed height. A card's
 * picture is visible only while the card is open, and a question mark shows otherwise. Taps reach
 * the OnCardClick listener, with the card and position captured at bind time, only while canListen
 * is true. FragmentGame clears that flag with stopListen while a wrong pair is on screen and sets
 * it again with startListen.
 */
package com.taltatec.annu.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.taltatec.annu.R;
import com.taltatec.annu.databinding.ItemCardBinding;
import com.taltatec.annu.models.Card;

import java.util.List;

public class Adapter extends RecyclerView.Adapter<Adapter.CardHolder> {


    public interface OnCardClick {
        void onItemClick(Card card, int position);
    }

    private OnCardClick listener;
    private List<Card> cardList;
    /**
     * Starts true, so a fresh board accepts taps at once.
     */
    private boolean canListen = true;
    private int itemHeight;


    public Adapter(OnCardClick listener, List<Card> cardList, int itemHeight) {
        this.listener = listener;
        this.cardList = cardList;
        this.itemHeight = itemHeight;
    }

    /**
     * Replaces the entry and rebinds only that row; the position must lie inside the list or
     * List.set throws.
     */
    public void updateCard(Card card, int position) {
        cardList.set(position, card);
        notifyItemChanged(position);
    }

    /**
     * Rebinds every row, for changes whose positions the caller does not track, such as a boost
     * opening two cards at once.
     */
    public void updateAll() {
        notifyDataSetChanged();
    }

    class CardHolder extends RecyclerView.ViewHolder {

        final ItemCardBinding binding;

        private CardHolder(@NonNull View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
        }
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemCardBinding cardBinding = ItemCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // These params replace the height declared in the layout, so each row gets the height the
        // host computed.
        cardBinding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        return new CardHolder(cardBinding.getRoot());
    }


    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        Card currentCard = cardList.get(position);
        holder.binding.icon.setImageResource(getImageFor(currentCard));

        // INVISIBLE rather than GONE keeps both views taking space, so the card keeps its size
        // when it flips.
        if (currentCard.isOpen()) {
            holder.binding.icon.setVisibility(View.VISIBLE);
            holder.binding.question.setVisibility(View.INVISIBLE);
        } else {
            holder.binding.icon.setVisibility(View.INVISIBLE);
            holder.binding.question.setVisibility(View.VISIBLE);
        }

        // A new listener is set on each bind, so a rebound row always reports its current card and
        // position.
        holder.binding.setClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canListen) {
                    listener.onItemClick(currentCard, position);
                }
            }
        });
    }


    /**
     * Types 1 to 9 select card_1 to card_9; any other type, for example 0, falls back to the
     * question drawable.
     */
    private int getImageFor(Card card) {
        switch (card.getType()) {
            case 1:
                return R.drawable.card_1;
            case 2:
                return R.drawable.card_2;
            case 3:
                return R.drawable.card_3;
            case 4:
                return R.drawable.card_4;
            case 5:
                return R.drawable.card_5;
            case 6:
                return R.drawable.card_6;
            case 7:
                return R.drawable.card_7;
            case 8:
                return R.drawable.card_8;
            case 9:
                return R.drawable.card_9;
            default:
                return R.drawable.ic_question;
        }
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    public void startListen() {
        canListen = true;
    }

    public void stopListen() {
        canListen = false;
    }

    public List<Card> getCards() {
        return cardList;
    }


}
