/*
 * Checks how the cricket module's DataBinderMapperImpl turns inflated layouts into binding classes
 * under Robolectric. Each layout is inflated from the application context without a parent and
 * passed with its own id. The tests then change the root view's tag, pass view arrays instead of
 * one view, and ask for a layout the mapper does not own.
 */
package com.example.dc_cricket

import android.view.LayoutInflater
import android.view.View
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl as BaseAdaptersMapper
import cricket.R
import cricketbinding.CricketGameLeaderboardItemBinding
import cricketbinding.FragmentCricketLeaderboardDialogBinding
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBinderMapperImplTest {
    private val mapper = DataBinderMapperImpl()
    private val item = R.layout.cricket_game_leaderboard_item
    private val dialog = R.layout.fragment_cricket_leaderboard_dialog

    private fun inflate(layout: Int): View = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null)

    @Test
    fun inflatedLayoutsMapToTheirBindings() {
        assertTrue(mapper.getDataBinder(null, inflate(item), item) is CricketGameLeaderboardItemBinding)
        assertTrue(mapper.getDataBinder(null, inflate(dialog), dialog) is FragmentCricketLeaderboardDialogBinding)
    }

    @Test
    fun wrongOrMissingTagsThrowAndOtherLayoutsAreLeftToOtherMappers() {
        val view = inflate(item)
        // This tag names the dialog layout while the id is the item's, and the mismatch is
        // expected to raise IllegalArgumentException.
        view.tag = "layout/fragment_cricket_leaderboard_dialog_0"
        assertThrows(IllegalArgumentException::class.java) { mapper.getDataBinder(null, view, item) }
        // With no tag, both the single view and the array form are expected to throw.
        view.tag = null
        assertThrows(RuntimeException::class.java) { mapper.getDataBinder(null, view, item) }
        assertThrows(RuntimeException::class.java) { mapper.getDataBinder(null, arrayOf(view), item) }
        // bridge_view is not a layout of this module, so the mapper answers null.
        assertNull(mapper.getDataBinder(null, view, R.layout.bridge_view))
    }

    @Test
    fun viewArraysGiveNoBindingAndDependenciesAreTheBaseAdapters() {
        assertNull(mapper.getDataBinder(null, arrayOf(inflate(dialog)), dialog))
        assertNull(mapper.getDataBinder(null, arrayOf<View>(), dialog))
        // The sole dependency is the base adapters mapper, whose getDataBinder returns null for
        // any input.
        assertTrue(mapper.collectDependencies().single() is BaseAdaptersMapper)
    }
}
