/*
 * Draws one row of the library navigation drawer for the section at a given index, as a composable
 * function object that a lazy list calls per item. It decides selection from the current section
 * and the searching flag, and builds a click handler from the caller's mutable states, coroutine
 * scope and drawer state. Label, icon and count badge are drawn by separate composables. All state
 * belongs to the caller and is only passed through.
 */
package com.pelnotra.local

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One [NavigationDrawerItem] per [Section] in the library drawer. The row is selected when
 * its section is the current one and no search is running; tapping it runs [LibraryScreenAction].
 */
internal class LibraryScreenItemLambda(
    private val items: List<Section>,
    private val searchingState: androidx.compose.runtime.MutableState<Boolean>,
    private val queryState: androidx.compose.runtime.MutableState<String>,
    private val localFilterState: androidx.compose.runtime.MutableState<String>,
    private val activeGroupState: androidx.compose.runtime.MutableState<GroupAlbumsBy?>,
    private val groupFiltersState: androidx.compose.runtime.MutableState<Map<GroupAlbumsBy, String>>,
    private val sectionState: androidx.compose.runtime.MutableState<Section>,
    private val libraryTabState: androidx.compose.runtime.MutableState<LibraryTab>,
    private val settingsVisitedState: androidx.compose.runtime.MutableState<Boolean>,
    private val openedFromHomeState: androidx.compose.runtime.MutableState<Boolean>,
    private val parentFilterState: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val drawerState: DrawerState,
    private val countsState: androidx.compose.runtime.State<LibraryCounts>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        // An index outside items makes this lookup throw before anything is drawn.
        val item = items[index]
        // A running search unselects every row, even the current one: with sectionState holding
        // this item and searching true, selected is false.
        val selected = sectionState.value == item && !searchingState.value
        val itemModifier = Modifier.padding(vertical = 2.dp)
        // The keys are the state holder objects, not their values. A new query or section value
        // therefore reuses the same handler; only a different holder, item, scope or drawer state
        // builds a new one.
        val onClick = remember(searchingState, queryState, localFilterState, activeGroupState, groupFiltersState, sectionState, libraryTabState, settingsVisitedState, openedFromHomeState, parentFilterState, item, scope, drawerState) {
            LibraryScreenAction(
                item = item,
                scope = scope,
                searchingState = searchingState,
                queryState = queryState,
                activeGroup = activeGroupState,
                groupFilters = groupFiltersState,
                sectionState = sectionState,
                localFilterState = localFilterState,
                libraryTabState = libraryTabState,
                settingsVisitedState = settingsVisitedState,
                openedFromHomeState = openedFromHomeState,
                parentFilterState = parentFilterState,
                drawerState = drawerState
            )
        }
        // The badge is given the counts holder rather than its value, so the count is read inside
        // the badge lambda.
        NavigationDrawerItem(
            label = { LibraryScreenLabel(item) },
            selected = selected,
            onClick = onClick,
            modifier = itemModifier,
            icon = { LibraryScreenIcon(item) },
            badge = { LibraryScreenBadge(item, countsState) }
        )
    }
}
