/*
 * Holds each UI label of one language as a constructor field, and adds read-only aliases that read
 * one of those fields every time they are accessed, so one stored text serves several names. The
 * aliases are body properties, not constructor parameters, so they take no part in equals,
 * hashCode, toString, copy or componentN. Copying a Strings with one field changed therefore
 * changes every alias of that field with it.
 */
package com.ixtavia.nativeapp.ui

/**
 * The text of the UI in one language; the tables and stringsFor are in StringTables.kt.
 */
data class Strings(
    val forumTitle: String,
    val lessonsTitle: String,
    val meTitle: String,
    val all: String,
    val latest: String,
    val mine: String,
    val search: String,
    val searchLessonsOrTags: String,
    val refresh: String,
    val tryAgain: String,
    val noPublications: String,
    val noLessonMatch: String,
    val noComments: String,
    val signIn: String,
    val signOut: String,
    val signInToViewPosts: String,
    val useSameAccount: String,
    val email: String,
    val password: String,
    val emailCode: String,
    val codeEmailFailed: String,
    val codeSent: String,
    val account: String,
    val administrator: String,
    val language: String,
    val appearance: String,
    val system: String,
    val light: String,
    val dark: String,
    val english: String,
    val chinese: String,
    val spanish: String,
    val privacyPolicy: String,
    val termsOfService: String,
    val aboutIxtaVia: String,
    val download: String,
    val recent: String,
    val saved: String,
    val availableOnWeb: String,
    val comments: String,
    val send: String,
    val writeComment: String,
    val signInToJoinDiscussion: String,
    val signInToOpenLesson: String,
    val back: String,
    val loadMore: String,
    val loading: String,
    val planned: String,
    val ready: String,
    val lessons: String,
    val openLesson: String,
    val opensInBrowser: String,
    val genericError: String,
    val accountUnavailable: String,
    val taglineForum: String,
    val taglineLessons: String,
    val taglineProfile: String,
    val you: String,
    val announcement: String,
    val compose: String,
    val writePost: String,
    val titleOptional: String,
    val whatToShare: String,
    val publish: String,
    val publishing: String,
    val section: String,
    val like: String,
    val save: String,
    val repost: String,
    val completed: String,
    val markCompleted: String,
    val removeCompletion: String,
    val courseRemoveBookmark: String,
    val noLessonsOpened: String,
    val noSavedLessons: String,
    val continueWithGoogle: String,
    val waitingApproval: String,
    val confirmCode: String,
    val openBrowserAgain: String,
    val signInExpired: String,
    val checkNow: String,
    val cancel: String,
    val signInToPublish: String,
    val messages: String,
    val systemNotifications: String,
    val markAllRead: String,
    val noSystemNotifications: String,
    val loadOlder: String,
    val directMessages: String
) {
    // Names some screens read for fields the tables set under another name.
    val retry get() = tryAgain
    // There is no separate text for these aliases: errorGeneric shows exactly what genericError
    // shows, and retry shows tryAgain.
    val errorGeneric get() = genericError
    // me, visualizations and forum read the tab titles, so changing a title in a table changes
    // these aliases too.
    val me get() = meTitle
    val visualizations get() = lessonsTitle
    val forum get() = forumTitle
    val emptySearch get() = noLessonMatch
    // searchCourses reuses the hint for searching lessons or tags.
    val searchCourses get() = searchLessonsOrTags
    val markComplete get() = markCompleted
    val removeComplete get() = removeCompletion
    // markComplete and courseMarkComplete both read markCompleted, and the two "remove" aliases
    // both read removeCompletion, so they can never differ; giving one its own wording needs a new
    // constructor field filled in by every table.
    val courseMarkComplete get() = markCompleted
    val courseMarkIncomplete get() = removeCompletion
    // bookmark and courseBookmark return the same text as the save action.
    val bookmark get() = save
    val courseBookmark get() = save
    val recentEmpty get() = noLessonsOpened
    val savedEmpty get() = noSavedLessons
    // noMessages returns the empty system-notifications text.
    val noMessages get() = noSystemNotifications
    val newPost get() = writePost
    val signInToWrite get() = signInToPublish
    val signInHint get() = useSameAccount
    val about get() = aboutIxtaVia
    val privacy get() = privacyPolicy
    val terms get() = termsOfService
    val codeSendFailed get() = codeEmailFailed
    // Every google alias maps onto one of the Google sign-in fields, so a screen that reads
    // googleCheckNow gets exactly checkNow.
    val googleSignIn get() = continueWithGoogle
    val googleWaiting get() = waitingApproval
    val googleCode get() = confirmCode
    val googleCheckNow get() = checkNow
    val googleOpenBrowser get() = openBrowserAgain
    val googleExpired get() = signInExpired
}
