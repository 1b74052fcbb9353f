/*
 * Captures nineteen values for one call to ScreensKt.m2. A two-argument invoke appends the
 * composer and the changed value, so every render repeats the same captured inputs.
 */
package space.renlenia.player.ui;

import A2.a_2;

import X.c_2;

import androidx.compose.ui.focus.FocusRequester;

public final class ScreenContentFunction implements A2.p_2 {
    public final String title;

    public final int count;

    public final c_2 content;

    public final boolean flagA;

    public final boolean flagB;

    public final String label;

    public final boolean flagC;

    public final a_2 actionA;

    public final a_2 actionB;

    public final FocusRequester requesterA;

    public final FocusRequester requesterB;

    public final boolean flagD;

    public final boolean flagE;

    public final a_2 actionC;

    public final boolean flagF;

    public final a_2 actionD;

    public final int valueA;

    public final int valueB;

    public final int valueC;

    /**
     * Parameters are stored in the order m2 expects them, so changing their order here without
     * changing the call in invoke shifts values into the wrong slots.
     */
    public ScreenContentFunction(String title, int count, c_2 content, boolean flagA, boolean flagB, String label, boolean flagC, a_2 actionA, a_2 actionB, FocusRequester requesterA, FocusRequester requesterB, boolean flagD, boolean flagE, a_2 actionC, boolean flagF, a_2 actionD, int valueA, int valueB, int valueC) {
        this.title = title;
        this.count = count;
        this.content = content;
        this.flagA = flagA;
        this.flagB = flagB;
        this.label = label;
        this.flagC = flagC;
        this.actionA = actionA;
        this.actionB = actionB;
        this.requesterA = requesterA;
        this.requesterB = requesterB;
        this.flagD = flagD;
        this.flagE = flagE;
        this.actionC = actionC;
        this.flagF = flagF;
        this.actionD = actionD;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The first argument is cast to k_2 and the second is unboxed from Integer into an int; a
        // non-Integer throws ClassCastException and a null throws NullPointerException before m2
        // runs.
        androidx.compose.runtime.k_2 composerValue = (androidx.compose.runtime.k_2) composer;
        int changedValue = (Integer) changed;
        // These locals only copy the fields and do not change what is passed.
        int valueB = this.valueB;
        int valueC = this.valueC;
        return ScreensKt.m2(title, count, content, flagA, flagB, label, flagC, actionA, actionB, requesterA, requesterB, flagD, flagE, actionC, flagF, actionD, valueA, valueB, valueC, composerValue, changedValue);
    }
}
