/*
 * Dispatches one argument to one of eighteen static methods, selected by the kind fixed at
 * construction. Most kinds cast the argument to c_2. Kind 10 casts it to ReceiverScope, 13 to N_2,
 * 15 to FavFolder and 16 to String, so a caller must pair each kind with a value of that type. The
 * only state is kind, so the choice of target never changes after construction.
 */
package space.renlenia.player.ui;

import androidx.compose.runtime.N_2;
import androidx.compose.ui.focus.c_2;

import functions.ValueCallback;

import scope.ReceiverScope;

import space.renlenia.player.data.FavFolder;

public final class FocusActionLambda implements ValueCallback {
   public final int kind;

   public FocusActionLambda(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object arg) {
      int kind = this.kind;
      switch(kind) {
         // Kind numbers do not follow the target suffixes. Kinds 1 and 2 call lambda$4 and
         // lambda$2, and kinds 6 and 7 call lambda$1 and lambda$0, so look up the case rather than
         // computing it.
         case 0:
            return ScreensKt$CategoryActionDialog$4.invoke$lambda$1((c_2)arg);
         case 1:
            return ScreensKt$CategoryActionDialog$4.invoke$lambda$4((c_2)arg);
         case 2:
            return ScreensKt$CategoryActionDialog$4.invoke$lambda$2((c_2)arg);
         case 3:
            return ScreensKt$ChannelActionSheet$4.invoke$lambda$0((c_2)arg);
         case 4:
            return ScreensKt$ChannelActionSheet$4.invoke$lambda$1((c_2)arg);
         case 5:
            return ScreensKt$ChannelActionSheet$4.invoke$lambda$2((c_2)arg);
         case 6:
            return ScreensKt$FavFolderPickSheet$3.invoke$lambda$1((c_2)arg);
         case 7:
            return ScreensKt$FavFolderPickSheet$3.invoke$lambda$0((c_2)arg);
         case 8:
            return ScreensKt$InfoOverlay$1.invoke$lambda$0((c_2)arg);
         case 9:
            return ScreensKt$RenleNiaRoot$2.invoke$lambda$0((c_2)arg);
         case 10:
            return PlayerScreenKt.PlayerScreen$lambda$13((ReceiverScope)arg);
         case 11:
            return PlayerScreenKt.PlayerScreen$lambda$14((c_2)arg);
         case 12:
            return PlayerScreenKt.PlayerScreen$lambda$15((c_2)arg);
         case 13:
            return PlayerScreenKt.PlayerScreen$lambda$16((N_2)arg);
         case 14:
            return ScreensKt.Screens$lambda$14((c_2)arg);
         case 15:
            return ScreensKt.Screens$lambda$15((FavFolder)arg);
         case 16:
            return ScreensKt.Screens$lambda$16((String)arg);
         // Kind 17 and every value outside 0..16 fall through here, casting the argument to c_2.
         default:
            return ScreensKt.Screens$lambda$17((c_2)arg);
      }
   }
}
