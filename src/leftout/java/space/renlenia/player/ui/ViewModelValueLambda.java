/*
 * Binds a view model to one of twenty-four ScreensKt setters chosen by kind, so a single callback
 * type can serve many settings that each deliver one value through invoke. Each call returns the
 * setter's result unchanged.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;

import space.renlenia.player.RenleNiaViewModel;

// Passes a single setting value to the matching ScreensKt handler, chosen by kind.
public final class ViewModelValueLambda implements ValueCallback {
    /**
     * Kinds 0 to 22 select the named setters, and any other value, negative or larger, reaches
     * setName.
     */
    public final int kind;
    public final RenleNiaViewModel viewModel;

    public ViewModelValueLambda(RenleNiaViewModel viewModel, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
   }

   @Override
   public final Object invoke(Object value) {
      // The cast on value depends on kind: Boolean for 0, 2 to 6 and 18 to 22; Float only for 1;
      // Integer for 7 to 9 and 13 to 17; and String for 10 to 12 and the default. A value of
      // another boxed type throws ClassCastException, so for example Integer 1 sent to kind 0
      // fails.
      RenleNiaViewModel model = this.viewModel;
      Object result;
      switch(this.kind) {
      case 0:
         // A cast does not unbox, so a null value reaches the setter as null, and whether that is
         // accepted depends on the setter's parameter type.
         result = ScreensKt.setAutoplay(model, (Boolean)value);
         break;
      case 1:
         // Kind 1 needs a Float, so a Double such as 0.5 or an Integer fails the cast instead of
         // being converted.
         result = ScreensKt.setVolume(model, (Float)value);
         break;
      case 2:
         result = ScreensKt.setMuted(model, (Boolean)value);
         break;
      case 3:
         result = ScreensKt.setLooping(model, (Boolean)value);
         break;
      case 4:
         result = ScreensKt.setSubtitles(model, (Boolean)value);
         break;
      case 5:
         result = ScreensKt.setFullscreen(model, (Boolean)value);
         break;
      case 6:
         result = ScreensKt.setCaptions(model, (Boolean)value);
         break;
      case 7:
         result = ScreensKt.setSelectedIndex(model, (Integer)value);
         break;
      case 8:
         result = ScreensKt.setPage(model, (Integer)value);
         break;
      case 9:
         result = ScreensKt.setRetry(model, (Integer)value);
         break;
      case 10:
         result = ScreensKt.setQuery(model, (String)value);
         break;
      case 11:
         result = ScreensKt.setFilter(model, (String)value);
         break;
      case 12:
         result = ScreensKt.setTitle(model, (String)value);
         break;
      case 13:
         result = ScreensKt.setSort(model, (Integer)value);
         break;
      case 14:
         result = ScreensKt.setLimit(model, (Integer)value);
         break;
      case 15:
         result = ScreensKt.setOffset(model, (Integer)value);
         break;
      case 16:
         result = ScreensKt.setDelay(model, (Integer)value);
         break;
      case 17:
         result = ScreensKt.setTimeout(model, (Integer)value);
         break;
      case 18:
         result = ScreensKt.setHidden(model, (Boolean)value);
         break;
      case 19:
         result = ScreensKt.setDebug(model, (Boolean)value);
         break;
      case 20:
         result = ScreensKt.setCompact(model, (Boolean)value);
         break;
      case 21:
         result = ScreensKt.setPinned(model, (Boolean)value);
         break;
      case 22:
         result = ScreensKt.setLocked(model, (Boolean)value);
         break;
      default:
         result = ScreensKt.setName(model, (String)value);
      }

      return result;
   }
}
