// Stand-in for the Kochava SDK's EventType (the SDK is not served here).
package com.kochava.android.tracker;

public enum EventType {
    Purchase,
    TutorialComplete
}
