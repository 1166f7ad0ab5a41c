/*
 * Stand-in for the base class that R8 gives records when it desugars them. No artifact holds it:
 * R8 makes it while it builds. SharingGuard's Session and Snapshot extend it; it has no members.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
