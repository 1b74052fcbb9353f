package space.renlenia.player.ui;

import A2.a_2;

import space.renlenia.player.RenleNiaApp;
import space.renlenia.player.RenleNiaViewModel;

public final class BooleanActionLambda implements a_2 {
    public final int kind;
    public final Object target;
    public final boolean enabled;

    public BooleanActionLambda(int kind, Object target, boolean enabled) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    /**
     * enabled is fixed at construction, so each instance always applies one value. Any kind other
     * than 0 or 1 expects target to be a RenleNiaApp.
     */
    @Override public final Object invoke() {
        switch (kind) {
            case 0:
                return ScreensKt.setAutoPlay((RenleNiaViewModel) target, enabled);
            case 1:
                return ScreensKt.setShowEpg((RenleNiaViewModel) target, enabled);
            default:
                return RenleNiaApp.onFlagChanged((RenleNiaApp) target, enabled);
        }
    }
}
