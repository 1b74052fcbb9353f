/*
 * One class serves three composable re-entry points, picked by the kind the constructor sets: 0
 * for ScreensKt.textRowRestart, 1 for textCardRestart and 2 for itemListRestart. The Object fields
 * header, artwork, trailing and action hold different types for each kind, and invoke casts them
 * back using that same kind. line and expression are forwarded unchanged in every case, followed
 * by the Composer and the unboxed int from the call.
 */
package space.renlenia.player.ui;

import callbacks.BiValueCallback;
import callbacks.ValueCallback;
import callbacks.ValueSupplier;

import content.ItemContent;

import core.Callback;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.focus.FocusRequester;

import java.util.List;

public final class FocusedTextContent
    implements BiValueCallback
{
    public final int kind;

    public final int line;

    public final Object header;

    public final Object trailing;

    public final Object artwork;

    public final int expression;

    public final FocusRequester focusState;

    public final boolean selected;

    public final boolean visible;

    public final Callback action;

    /**
     * This constructor takes the two strings first and then the ItemContent; the kind 0
     * constructor puts the two booleans between the strings. That parameter order alone tells the
     * two overloads apart.
     */
    public FocusedTextContent(String s, String s1, ItemContent itemcontent, FocusRequester focusrequester, boolean flag, boolean flag1, ValueSupplier valuesupplier, int i, int j)
    {
        kind = 1;
        header = s;
        artwork = s1;
        trailing = itemcontent;
        focusState = focusrequester;
        selected = flag;
        visible = flag1;
        action = valuesupplier;
        line = i;
        expression = j;
    }

    public FocusedTextContent(String s, boolean flag, boolean flag1, String s1, ItemContent itemcontent, FocusRequester focusrequester, ValueSupplier valuesupplier, int i, int j)
    {
        kind = 0;
        header = s;
        selected = flag;
        visible = flag1;
        artwork = s1;
        trailing = itemcontent;
        focusState = focusrequester;
        action = valuesupplier;
        line = i;
        expression = j;
    }

    /**
     * For kind 2, header holds a List, and artwork, trailing and action hold ValueCallback
     * instances instead of strings, item content and a supplier.
     */
    public FocusedTextContent(List list, boolean flag, FocusRequester focusrequester, ValueCallback valuecallback, ValueCallback valuecallback1, boolean flag1, 
            ValueCallback valuecallback2, int i, int j)
    {
        kind = 2;
        header = list;
        selected = flag;
        focusState = focusrequester;
        artwork = valuecallback;
        trailing = valuecallback1;
        visible = flag1;
        action = valuecallback2;
        line = i;
        expression = j;
    }

    @Override
    public final Object invoke(Object obj, Object obj1)
    {
        Composer composer = (Composer)obj;
        int i = ((Integer)obj1).intValue();
        int j = line;
        int k = expression;
        switch(kind)
        {
        case 0:
            return ScreensKt.textRowRestart((String)header, (String)artwork, (ItemContent)trailing, focusState, selected, visible, (ValueSupplier)action, j, k, composer, i);

        case 1:
            return ScreensKt.textCardRestart((String)header, (String)artwork, (ItemContent)trailing, focusState, selected, visible, (ValueSupplier)action, j, k, composer, i);

        // Kind 2 reaches this default branch, as it has no case of its own.
        default:
            return ScreensKt.itemListRestart((List)header, selected, focusState, (ValueCallback)artwork, (ValueCallback)trailing, visible, (ValueCallback)action, j, k, composer, i);
        }
    }
}
