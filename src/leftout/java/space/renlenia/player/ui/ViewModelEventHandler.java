/*
 * Turns a single event value into a call on one of fifteen ScreensKt or PlayerScreenKt handlers,
 * chosen by kind, always passing the stored view model. The argument type depends on kind. It is
 * an Integer for 0, 4 and 8 to 11, a Boolean for 1 to 3, 12 and 13, a String for 5 to 7, and an
 * a_2 for every other kind.
 */
package space.renlenia.player.ui;

import g.a_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ViewModelEventHandler implements A2.l_2 {
    public final int kind;
    public final RenleNiaViewModel viewModel;

    public ViewModelEventHandler(RenleNiaViewModel viewModel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0: {
                // Integer and Boolean arguments are unboxed, so a null argument throws
                // NullPointerException in those cases.
                int value = (Integer) argument;
                return PlayerScreenKt.onTrackSelected(viewModel, value);
            }
            case 1: {
                boolean value = (Boolean) argument;
                return ScreensKt.onAutoStartChanged(viewModel, value);
            }
            case 2: {
                boolean value = (Boolean) argument;
                return ScreensKt.onShowClockChanged(viewModel, value);
            }
            case 3: {
                boolean value = (Boolean) argument;
                return ScreensKt.onShowGuideChanged(viewModel, value);
            }
            case 4: {
                int value = (Integer) argument;
                return ScreensKt.onThemeSelected(viewModel, value);
            }
            // String cases pass the argument without unboxing, so a null argument reaches the
            // handler as null.
            case 5:
                return ScreensKt.onPlaylistUrlChanged(viewModel, (String) argument);
            case 6:
                return ScreensKt.onGuideUrlChanged(viewModel, (String) argument);
            case 7:
                return ScreensKt.onUserAgentChanged(viewModel, (String) argument);
            case 8: {
                int value = (Integer) argument;
                return ScreensKt.onBufferSelected(viewModel, value);
            }
            case 9: {
                int value = (Integer) argument;
                return ScreensKt.onAspectSelected(viewModel, value);
            }
            case 10: {
                int value = (Integer) argument;
                return ScreensKt.onTimeoutSelected(viewModel, value);
            }
            case 11: {
                int value = (Integer) argument;
                return ScreensKt.onSortSelected(viewModel, value);
            }
            case 12: {
                boolean value = (Boolean) argument;
                return ScreensKt.onHideAdultChanged(viewModel, value);
            }
            case 13: {
                boolean value = (Boolean) argument;
                return ScreensKt.onRememberChannelChanged(viewModel, value);
            }
            // Kind 14, and every other unmatched value, ends up here. The cast is to the imported
            // g.a_2, which is a different type from the A2.a_2 imported by other files in this
            // package.
            default:
                return ScreensKt.onFilePicked(viewModel, (a_2) argument);
        }
    }
}
