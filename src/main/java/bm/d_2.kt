package bm

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Adds no members of its own and only combines MainCoroutineDispatcher with Delay.
 */
@OptIn(InternalCoroutinesApi::class)
abstract class d_2 : MainCoroutineDispatcher(), Delay
