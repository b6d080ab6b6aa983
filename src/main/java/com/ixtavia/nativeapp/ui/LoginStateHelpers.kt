/*
 * Holds the login screen's Compose states through small factory, read and write functions, plus
 * one reset routine built on the setters in LoginStateSettersAndAuthHelpers. Each factory fixes a
 * state's starting value: 0 or 1 for ints, an empty string, or false or true for booleans. Readers
 * return .value or .intValue unchanged, so a read made during composition subscribes that
 * composable to later writes. Writers assign the new value with no checks. resetLoginFields is the
 * only function here that combines steps: it moves the auth step, then blanks the login id and the
 * password.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

// Top-level helpers that create, read and write the int, string and boolean states
// that the login screen uses.
fun createZeroIntState(): MutableIntState = mutableIntStateOf(0)

private fun readIntState2(state: MutableIntState): Int = state.intValue

/**
 * Returns a new state on every call, so a composable must wrap the call in remember or each
 * recomposition starts again from an empty string; the same holds for every factory here.
 */
fun createEmptyStringState5(): MutableState<String> = mutableStateOf("")

fun readStringState6(state: MutableState<String>): String = state.value

fun readStringState9(state: MutableState<String>): String = state.value

private fun readStringState12(state: MutableState<String>): String = state.value

fun readBooleanState15(state: MutableState<Boolean>): Boolean = state.value

/**
 * The gender menu's dismiss helper and each of its items call this with false, so both a pick and
 * a dismiss close the menu.
 */
fun setGenderMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState18(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigns without a guard. Because mutableStateOf compares values structurally by default, writing
 * the value already held does not trigger recomposition.
 */
fun writeBooleanState19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState21(state: MutableState<String>): String = state.value

/**
 * Unlike createZeroIntState, this state starts at 1, so callers that compare against 0 get a
 * different first value.
 */
fun createOneIntState24(): MutableIntState = mutableIntStateOf(1)

private fun readIntState25(state: MutableIntState): Int = state.intValue

fun createEmptyStringState28(): MutableState<String> = mutableStateOf("")

fun readStringState29(state: MutableState<String>): String = state.value

fun createEmptyStringState32(): MutableState<String> = mutableStateOf("")

fun readStringState33(state: MutableState<String>): String = state.value

fun createFalseBooleanState36(): MutableState<Boolean> = mutableStateOf(false)

private fun readBooleanState37(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createEmptyStringState40(): MutableState<String> = mutableStateOf("")

fun readStringState41(state: MutableState<String>): String = state.value

fun createEmptyStringState44(): MutableState<String> = mutableStateOf("")

fun readStringState45(state: MutableState<String>): String = state.value

fun createEmptyStringState48(): MutableState<String> = mutableStateOf("")

fun readStringState49(state: MutableState<String>): String = state.value

/**
 * This state starts true, while the other boolean factories start false.
 */
fun createTrueBooleanState52(): MutableState<Boolean> = mutableStateOf(true)

fun readBooleanState53(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createFalseBooleanState56(): MutableState<Boolean> = mutableStateOf(false)

fun readBooleanState57(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState58(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readStringState60(state: MutableState<String>): String = state.value

fun readStringState63(state: MutableState<String>): String = state.value

private fun readStringState66(state: MutableState<String>): String = state.value

private fun readBooleanState69(state: MutableState<Boolean>): Boolean = state.value

fun writeBooleanState70(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState72(state: MutableState<String>): String = state.value

private fun readStringState75(state: MutableState<String>): String = state.value

private fun readStringState78(state: MutableState<String>): String = state.value

private fun readStringState81(state: MutableState<String>): String = state.value

fun readStringState84(state: MutableState<String>): String = state.value

private fun readStringState87(state: MutableState<String>): String = state.value

private fun readBooleanState90(state: MutableState<Boolean>): Boolean = state.value

fun writeBooleanState91(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Moves to the given auth step and clears the entered login id and password.
fun resetLoginFields(
    authStepState: MutableIntState,
    credentialLoginIdState: MutableState<String>,
    credentialPasswordState: MutableState<String>,
    authPopToStep: Int
) {
    // authPopToStep is stored without any range check, so callers must pass a step the screen can
    // show.
    setAuthStep(authStepState, authPopToStep)
    // The step changes first and both credentials are then blanked, so the step shown next starts
    // with an empty login id and password rather than the last entries.
    setLoginId(credentialLoginIdState, "")
    setLoginPassword(credentialPasswordState, "")
}
