/*
 * Checks the Game board for each level, the wheel's waiting time in Settings, and how Realm stores
 * and reloads both. Realm is initialised before each test. The tests use their own rules.realm
 * file, which is dropped if a migration would be needed.
 */
package com.taltatec.annu.models

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val config = RealmConfiguration.Builder().name("rules.realm").deleteRealmIfMigrationNeeded().build()

    @Before
    fun initRealm() = Realm.init(RuntimeEnvironment.getApplication())

    @Test
    fun levelsMakeTheirBoards() {
        // Each row holds the level type, card count, timer seconds, columns and strokeCount. Every
        // card starts closed, holds its own index as listPosition and has a type from 1 to 9.
        for ((type, size, timer, columns, strokes) in listOf(
            listOf(1, 9, 30, 3, 3), listOf(2, 15, 40, 5, 3), listOf(3, 25, 60, 5, 5)
        )) {
            val game = Game(type)
            assertEquals(listOf(size, timer, columns, strokes), listOf(game.cards.size, game.timer, game.columnsCount, game.strokeCount))
            assertEquals(game.cards.indices.toList(), game.cards.map { it.listPosition })
            assertTrue(game.cards.all { it.type in 1..9 && !it.isOpen })
            // Counts whole pairs per type: 9 cards must give at least 4 pairs, 15 at least 7 and
            // 25 at least 12.
            val pairs = game.cards.groupBy { it.type }.values.sumOf { it.size / 2 }
            assertTrue(pairs >= size / 2)
        }
        // An unknown level type gives an empty board and a zero timer.
        assertEquals(listOf(0, 0), Game(4).let { listOf(it.cards.size, it.timer) })
    }

    @Test
    fun wheelWaitsMoreThanADay() {
        val settings = Settings()
        assertTrue(settings.canUseWheel())
        // 86,400,000 ms is 24 hours. One minute short of that keeps the wheel locked, and one
        // second past it unlocks the wheel.
        settings.setLastUseWheel(Date(System.currentTimeMillis() - 86_400_000 + 60_000))
        assertFalse(settings.canUseWheel())
        settings.setLastUseWheel(Date(System.currentTimeMillis() - 86_400_000 - 1_000))
        assertTrue(settings.canUseWheel())
    }

    @Test
    fun realmKeepsCopiesOneRowPerKeyAcrossInstances() {
        val realm = Realm.getInstance(config)
        val game = Game(1).apply { cards[2].isOpen = true; setOpenCard(cards[2]) }
        realm.beginTransaction()
        // insertOrUpdate stores a copy, so calling minusTimer(10) afterwards leaves the stored
        // timer at 30.
        realm.insertOrUpdate(game)
        realm.insertOrUpdate(Settings().apply { setLastUseWheel(Date()) })
        realm.commitTransaction()
        game.minusTimer(10)

        val reopened = Realm.getInstance(config)
        val stored = reopened.copyFromRealm(reopened.where(Game::class.java).findFirst()!!)
        assertEquals(30, stored.timer)
        assertEquals(game.cards.map { it.type }, stored.cards.map { it.type })
        assertTrue(stored.cards[2].isOpen && stored.openCard.isOpen)
        assertFalse(reopened.where(Settings::class.java).findFirst()!!.canUseWheel())

        reopened.beginTransaction()
        // Writing the copy back under the same key replaces its row, so the first Game found now
        // has a timer of 25. delete removes every Settings row.
        reopened.insertOrUpdate(stored.apply { minusTimer(5) })
        reopened.delete(Settings::class.java)
        reopened.commitTransaction()
        val last = Realm.getInstance(config)
        assertEquals(25, last.where(Game::class.java).findFirst()!!.timer)
        assertNull(last.where(Settings::class.java).findFirst())
    }

}
