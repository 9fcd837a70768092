/*
 * Runs one round of the card-matching game. It loads a Game from Repository, lays the cards out in
 * a grid that fills the screen height, and counts the timer down once a second while the screen is
 * resumed. Card taps flow from Adapter into doPairLogic, which keeps at most one unmatched open
 * card in the Game and closes a wrong pair after half a second. Boost buttons spend counters held
 * in Settings to add time or reveal a pair. When all pairs are open or the timer reaches zero,
 * endGame shows the result, deletes the stored game and leaves the screen a second later.
 */
package com.taltatec.annu.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;

import com.taltatec.annu.MainActivity;
import com.taltatec.annu.R;
import com.taltatec.annu.databinding.FragmentGameBinding;
import com.taltatec.annu.models.Card;
import com.taltatec.annu.models.Game;
import com.taltatec.annu.models.Repository;
import com.taltatec.annu.models.Settings;
import com.taltatec.annu.tools.ResizeUtil;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class FragmentGame extends Fragment implements View.OnClickListener, Adapter.OnCardClick {


    private int level;
    private Game game;
    private Settings settings;
    private FragmentGameBinding viewDataBinding;
    /**
     * Separate handlers so removeCallbacksAndMessages(null) on one cancels only its own kind of
     * runnable. endGame cancels the countdown, pending pair closes and win checks; the exit stays
     * queued.
     */
    private final Handler countdown = new Handler();
    private final Handler pairClose = new Handler();
    private final Handler exit = new Handler();
    private final Handler waitForWin = new Handler();
    private final Handler waitForBoostWin = new Handler();

    private Adapter adapter;

    public static Bundle getBundle(int level) {
        Bundle bundle = new Bundle();
        bundle.putInt("level", level);
        return bundle;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("level")) {
                level = getArguments().getInt("level");
            }
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_game, container, false);
        viewDataBinding.btMenu.setOnClickListener(this);
        viewDataBinding.btSettings.setOnClickListener(this);
        viewDataBinding.btBlue1.setOnClickListener(this);
        viewDataBinding.btBlue2.setOnClickListener(this);
        viewDataBinding.btBlue3.setOnClickListener(this);
        game = Repository.getInstance().getGame(level);
        // Reset after loading, so a later onCreateView on this instance, for example after
        // returning from settings, calls getGame(0), the same call FragmentMain uses to reopen a
        // stored game.
        level = 0;
        initGame();
        return viewDataBinding.getRoot();
    }

    private void initGame() {
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_vertical));

        viewDataBinding.recyclerView.addItemDecoration(itemDecorator);
        // The column count comes from the game; the number of rows follows from how many cards
        // fill those columns.
        viewDataBinding.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), game.getColumnsCount()));
        adapter = new Adapter(this, game.getCards(), calculateSizeItem());
        viewDataBinding.recyclerView.setAdapter(adapter);
        initTimer();
    }

    private void initTimer() {
        viewDataBinding.btTimer.setText(String.valueOf(game.getTimer()));
    }

    private void initUserSettings() {
        viewDataBinding.btBlack1.setText(String.valueOf(settings.getPairBost()));
        viewDataBinding.btBlack2.setText(String.valueOf(settings.getTimeStop5()));
        viewDataBinding.btBlack3.setText(String.valueOf(settings.getTimeStop10()));
    }


    /**
     * Row height is the screen height minus 87 dp, divided by the game's row count. For example,
     * 1920 px at 3 px per dp with four rows gives (1920 - 261) / 4 = 414 px. Returns 0 when the
     * fragment is not attached to an activity.
     */
    private int calculateSizeItem() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (getActivity() != null) {

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenHeight = metrics.heightPixels;
            int paddingSize = ResizeUtil.Companion.getPixelsFromDp(87);
            return (screenHeight - paddingSize) / game.getStrokeCount();
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume because the settings screen may have changed them while this
        // screen was paused.
        settings = Repository.getInstance().getUserSettings();
        initUserSettings();
        if (game != null) {
            // A resume without a stop must not start a second chain.
            countdown.removeCallbacksAndMessages(null);
            countdown.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each tick queues the next one before doing its work, so endGame, called
                    // further down, can still cancel the tick already queued.
                    countdown.postDelayed(this, 1000);
                    game.minusTimer(1);

                    initTimer();
                    if (game.getTimer() == 0) {
                        endGame();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (game != null) {
            // Saves progress so an unfinished round can be reopened from the main menu; skipped
            // once endGame has cleared the game.
            Repository.getInstance().updateGame(game);
        }
        Repository.getInstance().updateUserSettings(settings);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the ticks freezes the timer while the screen is hidden; onResume starts a new
        // chain.
        countdown.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A win check still waiting would end a game whose screen is gone.
        waitForWin.removeCallbacksAndMessages(null);
        waitForBoostWin.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_blue1:
                findPair();
                break;
            case R.id.bt_blue2:
                timerPlus5();
                break;
            case R.id.bt_blue3:
                timerPlus10();
                break;
            case R.id.bt_settings:
                Navigation.findNavController(v).navigate(R.id.action_global_settingsFragment);
                break;
            case R.id.bt_menu:
                Navigation.findNavController(v).popBackStack(R.id.mainFragment, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(final Card card, final int position) {
        // Vibration and sound play only when hosted by MainActivity; the pair logic runs either
        // way.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).vibrate();
            ((MainActivity) getActivity()).soundPlay();
        }
        doPairLogic(card, position);
    }

    /**
     * Taps on open cards are ignored. The first closed card tapped becomes the game's open card. A
     * second tap either matches it by type and counts a pair, or, on a mismatch, blocks input for
     * 500 ms and then closes both cards. The tapped card is always redrawn at the end, so it shows
     * open until any delayed close.
     */
    private void doPairLogic(final Card card, final int position) {

        if (card.isOpen()) {
            return;
        }

        card.setOpen(true);

        if (game != null) {
            if (game.getOpenCard() == null) {
                game.setOpenCard(card);
                game.setOpenCardPosition(position);
            } else if (!isPair(card, game.getOpenCard())) {
                // Blocking taps stops a third card from being opened while the wrong pair is still
                // visible.
                adapter.stopListen();
                pairClose.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        card.setOpen(false);
                        game.getOpenCard().setOpen(false);
                        adapter.updateCard(game.getOpenCard(), game.getOpenCardPosition());
                        adapter.updateCard(card, position);
                        game.setOpenCard(null);
                        adapter.startListen();
                    }
                }, 500);
            } else {
                game.setOpenCard(null);
                game.pairsOpenedPlus();
                if (checkPairsCount()) {
                    // The delay lets the last card be seen open before the result replaces the
                    // board.
                    waitForWin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endGame();
                        }
                    }, 500);
                }
            }
        }
        adapter.updateCard(card, position);
    }


    private boolean isPair(Card card, Card openCard) {
        return card.getType() == openCard.getType();
    }

    /**
     * True when the opened pairs equal half the card count, using integer division: 16 cards need
     * 8 pairs, and 17 cards would also need 8.
     */
    private boolean checkPairsCount() {
        return adapter.getCards().size() / 2 == game.getPairsOpened();
    }

    /**
     * Win or lose is chosen by the pair count, not the timer, so a pair completed just before the
     * last tick still wins. Setting game to null makes later boost taps, the save in onPause and
     * the countdown in onResume skip their work.
     */
    private void endGame() {

        if (checkPairsCount()) {
            showText(R.string.win);
        } else {
            showText(R.string.lose);
        }
        countdown.removeCallbacksAndMessages(null);
        pairClose.removeCallbacksAndMessages(null);
        waitForWin.removeCallbacksAndMessages(null);
        waitForBoostWin.removeCallbacksAndMessages(null);
        viewDataBinding.recyclerView.setVisibility(View.INVISIBLE);
        game = null;
        Repository.getInstance().deleteGame();
        exit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }, 1000);
    }

    // Bosts

    private void timerPlus5() {
        if (game != null && settings.canMinusTimeStop5()) {
            game.plusTimer(5);
            settings.minusTimeStop5();
            initUserSettings();
            initTimer();
        }
    }

    private void timerPlus10() {
        if (game != null && settings.canMinusTimeStop10()) {
            game.plusTimer(10);
            settings.minusTimeStop10();
            initUserSettings();
            initTimer();
        }
    }

    /**
     * A pair boost is spent only if a pair was actually found, and that pair counts toward the win
     * like a matched one.
     */
    private void findPair() {
        if (game != null && settings.canMinusPairBoost()) {
            if (openPair(findFirstPair())) {
                settings.minusPairBoost();
                game.pairsOpenedPlus();
                // Two arbitrary cards changed, so every row is rebound instead of tracking their
                // positions.
                adapter.updateAll();
                initUserSettings();
                if (checkPairsCount()) {
                    waitForBoostWin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endGame();
                        }
                    }, 500);
                }
            }
        }
    }

    private boolean openPair(Pair<Card, Card> pair) {
        if (pair == null) {
            return false;
        }
        pair.first.setOpen(true);
        pair.second.setOpen(true);
        return true;
    }

    /**
     * Scans cards in list order and returns the first two of the same type that checkNotOpenYet
     * accepts, or null if there are none. Cards are told apart by listPosition, so a card is never
     * paired with itself.
     */
    private Pair<Card, Card> findFirstPair() {

        List<Card> cards = adapter.getCards();

        for (int i = 0; i < adapter.getCards().size(); i++) {
            for (int f = i; f < adapter.getCards().size(); f++) {

                Card first = cards.get(i);
                Card second = cards.get(f);

                if (first.getListPosition() == second.getListPosition()) {
                    continue;
                }

                if (!checkNotOpenYet(first, second)) {
                    continue;
                }

                if (isPair(first, second)) {
                    // If the found pair includes the card the player has half-opened, that
                    // selection is dropped so the next tap starts a fresh pair.
                    if (game.getOpenCard() != null) {
                        if (first.getListPosition() == game.getOpenCard().getListPosition() || second.getListPosition() == game.getOpenCard().getListPosition()) {
                            game.setOpenCard(null);
                        }
                    }
                    return new Pair<>(first, second);
                }
            }
        }
        return null;
    }

    /**
     * Accepts two closed cards, or a pair in which an open card is the game's current unmatched
     * open card.
     */
    private boolean checkNotOpenYet(Card first, Card second) {
        if (!(first.isOpen() || second.isOpen())) {
            return true;
        } else {
            if (game != null && game.getOpenCard() != null) {
                if (first.isOpen() && first.getListPosition() == game.getOpenCard().getListPosition()) {
                    return true;
                }
                if (second.isOpen() && second.getListPosition() == game.getOpenCard().getListPosition()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The result text takes the board view's place while it is shown.
     */
    private void showText(@StringRes int text) {
        viewDataBinding.text.setText(getResources().getString(text));
        viewDataBinding.text.setVisibility(View.VISIBLE);
        viewDataBinding.recyclerViewBoard.setVisibility(View.INVISIBLE);
    }


}
