/*
 * Drives MainActivity in Robolectric through its menus, the card game, boosts, the daily wheel,
 * settings and donations, and checks what the screens show and what Repository stores. Each test
 * builds the activity with open() and then moves the paused main looper by hand with idle(), so
 * timers, mismatch closing and win or loss checks run only when a test advances time. Views are
 * found by id on the activity, and cards are read from the game's Adapter. A few private fields
 * are reached by reflection. freshStore runs before each test so that no stored game or settings
 * carry over.
 */
package com.taltatec.annu

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltatec.annu.fragments.Adapter
import com.taltatec.annu.models.Repository
import com.taltatec.annu.tools.Rotation

import java.time.Duration
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val repository get() = Repository.getInstance()

    @Before
    fun freshStore() {
        // Every media source reports a 600,000 ms duration and no preparation delay, so the music
        // and sound players can prepare and start without real files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        newRepository()
    }

    /** The next Repository.getInstance() opens a new Realm on this test's files folder. */
    private fun newRepository() = Repository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * With wheelUsed true, the wheel is marked as used now before the activity starts, so the app
     * opens on the main menu. Passing false lets it open the wheel by itself.
     */
    private fun open(wheelUsed: Boolean = true) {
        if (wheelUsed) repository.updateUserSettings(repository.userSettings.apply { setLastUseWheel(Date()) })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that is then due. With 0
     * it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val destination get() = Navigation.findNavController(activity, R.id.nav_host).currentDestination!!.id
    /**
     * The fragment now shown in the nav host, read from the host's child fragment manager.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment!!
    /**
     * Idles after the click so navigation and posted work finish before the test reads the screen.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private val recycler get() = activity.findViewById<RecyclerView>(R.id.recycler_view)
    private val cards get() = (recycler.adapter as Adapter).cards
    /**
     * Lets 20 ms pass first, then clicks the card at that adapter position without idling
     * afterwards. Whatever the tap schedules stays pending until the test idles again.
     */
    private fun tap(position: Int) = idle(20).also { recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick() }
    /**
     * Reads a MediaPlayer held in a private field of MainActivity's private media object. Null
     * means that player is not held.
     */
    private fun media(field: String) = MainActivity::class.java.getDeclaredField("media").apply { isAccessible = true }.get(activity)
        .let { media -> media.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(media) as MediaPlayer? }

    /**
     * level is the id of a button on the levels screen, which is reached from the main menu.
     */
    private fun startGame(level: Int) {
        click(R.id.bt_start)
        click(level)
    }

    @Test
    fun mainMenuNavigates() {
        open()
        assertEquals(R.id.mainFragment, destination)
        click(R.id.bt_start)
        assertEquals(R.id.levelsFragment, destination)
        click(R.id.bt_back)
        // With no stored game, restart leads to the levels screen.
        // leavingStoresTheGameAndRestartResumesIt covers the case with a stored game.
        click(R.id.bt_restart)
        assertEquals(R.id.levelsFragment, destination)
        click(R.id.bt_settings)
        assertEquals(R.id.settingsFragment, destination)
        click(R.id.bt_back)
        // After two back clicks in a row, the settings button is still found and still opens
        // settings.
        click(R.id.bt_back)
        click(R.id.bt_settings)
        assertEquals(R.id.settingsFragment, destination)
    }

    @Test
    fun levelsStartGamesOfTheirSize() {
        open()
        // Each row holds the level button, card count, starting seconds on the timer and grid
        // columns. A List<Int> destructures through component1 to component4.
        for ((level, size, seconds, columns) in listOf(
            listOf(R.id.bt_easy, 9, 30, 3), listOf(R.id.bt_middle, 15, 40, 5), listOf(R.id.bt_hard, 25, 60, 5)
        )) {
            startGame(level)
            assertEquals(R.id.gameFragment, destination)
            assertEquals(size, cards.size)
            assertEquals(seconds.toString(), text(R.id.bt_timer))
            assertEquals(columns, (recycler.layoutManager as GridLayoutManager).spanCount)
            // Returns to the main menu so the next startGame begins from there.
            click(R.id.bt_menu)
            assertEquals(R.id.mainFragment, destination)
        }
    }

    @Test
    fun playCountsDownPairsAndClosesMismatches() {
        open()
        startGame(R.id.bt_easy)
        // One second of looper time takes the 30-second easy timer to 29. A pause and resume must
        // neither reset it nor speed it up, so one more second gives 28.
        idle(1000)
        assertEquals("29", text(R.id.bt_timer))
        controller.pause().resume()
        idle(1000)
        assertEquals("28", text(R.id.bt_timer))
        // Indices are grouped by card type. The largest group holds at least two cards, so its
        // first two form a matching pair.
        val pair = cards.indices.groupBy { cards[it].type }.values.maxBy { it.size }
        tap(pair[0])
        tap(pair[1])
        assertTrue(cards[pair[0]].isOpen && cards[pair[1]].isOpen)

        // first and second are closed cards of different types, which makes a mismatch. third is
        // tapped while both are still open and must stay closed.
        val first = cards.indices.first { !cards[it].isOpen }
        val second = cards.indices.first { !cards[it].isOpen && cards[it].type != cards[first].type }
        tap(first)
        tap(second)
        val third = cards.indices.first { !cards[it].isOpen }
        tap(third)
        assertTrue(cards[first].isOpen && cards[second].isOpen)
        assertFalse(cards[third].isOpen)
        // After 500 ms the mismatched cards close, while the matched pair stays open.
        idle(500)
        assertFalse(cards[first].isOpen || cards[second].isOpen)
        assertTrue(cards[pair[0]].isOpen)
    }

    @Test
    fun allPairsWinAndDropTheStoredGame() {
        open()
        startGame(R.id.bt_easy)
        // Each pair boost opens a pair. Four uses take the stock from 10 to 6 and open at least 8
        // of the 9 cards.
        repeat(4) { click(R.id.bt_blue1) }
        assertEquals("6", text(R.id.bt_black1))
        assertTrue(cards.count { it.isOpen } >= 8)
        // The win shows after 500 ms and the stored game under key 0 is dropped. 1000 ms later the
        // app returns to the levels screen.
        idle(500)
        assertEquals(activity.getString(R.string.win), text(R.id.text))
        assertNull(repository.getGame(0))
        idle(1000)
        assertEquals(R.id.levelsFragment, destination)
    }

    @Test
    fun winChecksAndMismatchesStillWaitingDieWithTheGame() {
        open()
        startGame(R.id.bt_easy)
        repeat(4) { click(R.id.bt_blue1) }
        // The game is left before the 500 ms win check runs. A second later the app must still be
        // on the main menu, not taken to levels by that check.
        click(R.id.bt_menu)
        idle(1000)
        assertEquals(R.id.mainFragment, destination)

        startGame(R.id.bt_easy)
        // 400 ms remain on the timer. The boosts win, and the win shows rather than a loss, even
        // though the 30 seconds end before the 500 ms check.
        idle(29_600)
        repeat(4) { click(R.id.bt_blue1) }
        idle(500)
        assertEquals(activity.getString(R.string.win), text(R.id.text))
        idle(1000)
        assertEquals(R.id.levelsFragment, destination)

        click(R.id.bt_easy)
        // Here a mismatch is still waiting to close when the timer runs out. The result is a loss,
        // and the app then goes back to the levels screen.
        idle(29_600)
        val first = cards.indices.first()
        tap(first)
        tap(cards.indices.first { cards[it].type != cards[first].type })
        idle(500)
        assertEquals(activity.getString(R.string.lose), text(R.id.text))
        idle(1000)
        assertEquals(R.id.levelsFragment, destination)
    }

    @Test
    fun timeRunningOutLoses() {
        open()
        startGame(R.id.bt_easy)
        // At 29 seconds the result text is still hidden. The 30th second shows the loss and drops
        // the stored game.
        idle(29_000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.text).visibility)
        idle(1000)
        assertEquals(activity.getString(R.string.lose), text(R.id.text))
        assertNull(repository.getGame(0))
    }

    @Test
    fun timeBoostsAddTimeWhileStockLasts() {
        // Nine uses take the 5-second stock from 10 to 1, so the second bt_blue2 click finds none
        // left.
        repository.updateUserSettings(repository.userSettings.apply { repeat(9) { minusTimeStop5() } })
        open()
        startGame(R.id.bt_easy)
        // The first click adds 5 seconds (30 to 35) and uses the last stock, and the second
        // changes nothing. No time passes between the clicks because click() idles for 0 ms.
        click(R.id.bt_blue2)
        click(R.id.bt_blue2)
        assertEquals("35", text(R.id.bt_timer))
        assertEquals("0", text(R.id.bt_black2))
        // The 10-second boost adds 10 (35 to 45) and takes its stock from 10 to 9. Leaving the
        // game stores both counts.
        click(R.id.bt_blue3)
        assertEquals("45", text(R.id.bt_timer))
        assertEquals("9", text(R.id.bt_black3))
        click(R.id.bt_menu)
        assertEquals(listOf(0, 9), repository.userSettings.let { listOf(it.timeStop5, it.timeStop10) })
    }

    @Test
    fun leavingStoresTheGameAndRestartResumesIt() {
        open()
        startGame(R.id.bt_middle)
        tap(0)
        // Card 0 is opened before leaving, and types records the board's layout to compare after
        // the restart.
        val types = cards.map { it.type }
        click(R.id.bt_menu)
        // Drops the Repository instance so the resumed game is read back from Realm, not from
        // memory.
        newRepository()
        click(R.id.bt_restart)
        assertEquals(R.id.gameFragment, destination)
        assertEquals(types, cards.map { it.type })
        assertTrue(cards[0].isOpen)
    }

    @Test
    fun wheelOpensByItselfAddsItsPrizeOncePerDay() {
        open(wheelUsed = false)
        assertEquals(R.id.wheelFragment, destination)
        // After one second the spin's Rotation is set. 2.6 more seconds let the spin finish and
        // show the win panel.
        idle(1000)
        val rotation = fragment.javaClass.getDeclaredField("currentRotation").apply { isAccessible = true }.get(fragment) as Rotation
        idle(2600)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wheel_win).visibility)
        val settings = repository.userSettings
        // The three stocks start at 10. Action 0 adds nothing, and action n adds 3 to the n-th
        // stock; for example, action 2 makes timeStop5 13.
        val expected = listOf(10, 10, 10).toMutableList().apply { if (rotation.action > 0) this[rotation.action - 1] = 13 }
        assertEquals(expected, listOf(settings.pairBost, settings.timeStop5, settings.timeStop10))
        assertFalse(settings.canUseWheel())
        // The same Animation object must survive a full stop and restart plus 4 s of looper time,
        // so the lifecycle does not start a new spin.
        val spin = activity.findViewById<View>(R.id.wheel_roulet).animation
        controller.pause().stop().restart().resume()
        idle(4000)
        assertSame(spin, activity.findViewById<View>(R.id.wheel_roulet).animation)
        click(R.id.bt_back)
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun settingsAreShownStoredAndDriveTheMusic() {
        open()
        // Music plays by default. Turning it off in settings and leaving must release the player,
        // and the switch must show the stored value when settings open again.
        assertNotNull(media("mediaPlayerMusic"))
        click(R.id.bt_settings)
        val music = activity.findViewById<Switch>(R.id.switch_music)
        assertTrue(music.isChecked)
        music.isChecked = false
        activity.findViewById<Switch>(R.id.switch_vibro).isChecked = false
        click(R.id.bt_back)
        // Leaving settings stores the switches: music and vibration off, sound left on.
        assertEquals(listOf(false, true, false), repository.userSettings.let { listOf(it.isMusic, it.isSound, it.isVibro) })
        assertNull(media("mediaPlayerMusic"))
        click(R.id.bt_settings)
        assertFalse(activity.findViewById<Switch>(R.id.switch_music).isChecked)
        click(R.id.bt_policy)
        assertEquals(R.id.policyFragment, destination)
        click(R.id.text)
        // Tapping the policy text opens the policy page in another app through ACTION_VIEW.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://app-privacy-policy-generator.firebaseapp.com/#", page.dataString)
    }

    @Test
    fun tapSoundAndVibrationFollowTheSettings() {
        open()
        startGame(R.id.bt_easy)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        tap(0)
        assertTrue(vibrator.isVibrating)
        // The sound player is paused by hand, so its state shows whether the next tap starts it
        // again.
        val sound = media("mediaPlayerSound")!!
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).state)
        sound.pause()
        // The settings change directly in the repository, not on the settings screen. The next tap
        // must follow them, with no vibration and no sound, while the music keeps playing.
        repository.updateUserSettings(repository.userSettings.apply { setSound(false); setVibro(false) })
        idle(200)
        tap(1)
        assertFalse(vibrator.isVibrating)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(sound).state)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media("mediaPlayerMusic")!!).state)
        // Pausing the activity releases the music player.
        controller.pause()
        assertNull(media("mediaPlayerMusic"))
    }

    @Test
    fun donateStaysUnpaidUntilAPurchaseIsCompleted() {
        open()
        // Without a billing service, the activity shows this toast when it starts.
        assertEquals("In-app billing service is unavailable.", ShadowToast.getTextOfLatestToast())
        // A donation request alone completes no purchase: the listener set afterwards gets no
        // pending call, and bought stays null.
        activity.donate("coffee")
        var bought: String? = null
        activity.listener = object : MainActivity.OnProductPurchased {
            override fun onPurchase(id: String) {
                bought = id
            }
        }
        assertNull(bought)
        // Only a completed purchase shows the thanks toast and passes the product id to the
        // listener.
        activity.onProductPurchased("coffee", null)
        assertEquals("Thanks for Your donate. coffee", ShadowToast.getTextOfLatestToast())
        assertEquals("coffee", bought)
    }
}
