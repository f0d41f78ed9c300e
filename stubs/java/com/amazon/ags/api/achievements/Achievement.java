// Stand-in for the Amazon GameCircle SDK's Achievement (the SDK is not served here): a snapshot of
// one achievement's progress in percent; unlocked at 100.
package com.amazon.ags.api.achievements;

public final class Achievement {
    private final String id;
    private final float progress;

    public Achievement(String id, float progress) {
        this.id = id;
        this.progress = progress;
    }

    public String getId() {
        return id;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isUnlocked() {
        return progress >= 100.0f;
    }

    @Override
    public String toString() {
        return "Achievement{id=" + id + ", progress=" + progress + "}";
    }
}
