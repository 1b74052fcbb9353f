/*
 * Re-enters ScreensKt.channelScreenRestart with a Composer and an int, supplying a view model, a
 * channel, twelve ValueSupplier slots and three ints stored when the object was built. A call
 * takes two boxed arguments: the first must be a Composer and the second an Integer, which becomes
 * the last argument passed on. All stored fields are final, so repeated calls hand the same set of
 * values back to the same function.
 */
package space.renlenia.player.ui;

import callbacks.BiValueCallback;
import callbacks.ValueSupplier;

import androidx.compose.runtime.Composer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;

public final class ChannelScreenContent
    implements BiValueCallback
{

    public final Channel channel;


    public final ValueSupplier helperContent;


    public final ValueSupplier contentBody;


    public final ValueSupplier extraContent;


    public final ValueSupplier leadingContent;


    public final ValueSupplier trailingContent;


    public final ValueSupplier actionContent;


    public final ValueSupplier overlayContent;


    public final ValueSupplier statusContent;


    public final ValueSupplier emptyContent;


    public final ValueSupplier errorContent;


    public final ValueSupplier loadingContent;


    public final ValueSupplier menuContent;


    /**
     * flags, padding and contentPadding take the constructor's i, j and k and are passed back
     * unchanged; no arithmetic is done on them here.
     */
    public final int flags;


    public final int padding;


    public final int contentPadding;


    public final RenleNiaViewModel viewModel;

    /**
     * The twelve ValueSupplier parameters are stored in declaration order, from valuesupplier into
     * helperContent through valuesupplier11 into menuContent. Since they all share one type, a
     * misordered argument compiles and lands in the wrong slot.
     */
    public ChannelScreenContent(RenleNiaViewModel taptvviewmodel, Channel channel1, ValueSupplier valuesupplier, ValueSupplier valuesupplier1, ValueSupplier valuesupplier2, ValueSupplier valuesupplier3, ValueSupplier valuesupplier4, ValueSupplier valuesupplier5, ValueSupplier valuesupplier6, ValueSupplier valuesupplier7, 
            ValueSupplier valuesupplier8, ValueSupplier valuesupplier9, ValueSupplier valuesupplier10, ValueSupplier valuesupplier11, int i, int j, int k)
    {
        viewModel = taptvviewmodel;
        channel = channel1;
        helperContent = valuesupplier;
        contentBody = valuesupplier1;
        extraContent = valuesupplier2;
        leadingContent = valuesupplier3;
        trailingContent = valuesupplier4;
        actionContent = valuesupplier5;
        overlayContent = valuesupplier6;
        statusContent = valuesupplier7;
        emptyContent = valuesupplier8;
        errorContent = valuesupplier9;
        loadingContent = valuesupplier10;
        menuContent = valuesupplier11;
        flags = i;
        padding = j;
        contentPadding = k;
    }

    @Override
    public final Object invoke(Object obj, Object obj1)
    {
        Composer composer = (Composer)obj;
        // A null second argument fails unboxing with NullPointerException, and a non-Integer fails
        // the cast.
        int changed = ((Integer)obj1).intValue();
        RenleNiaViewModel taptvviewmodel = viewModel;
        Channel channel1 = channel;
        ValueSupplier valuesupplier = helperContent;
        ValueSupplier valuesupplier1 = contentBody;
        ValueSupplier valuesupplier2 = extraContent;
        ValueSupplier valuesupplier3 = leadingContent;
        ValueSupplier valuesupplier4 = trailingContent;
        ValueSupplier valuesupplier5 = actionContent;
        ValueSupplier valuesupplier6 = overlayContent;
        ValueSupplier valuesupplier7 = statusContent;
        ValueSupplier valuesupplier8 = emptyContent;
        ValueSupplier valuesupplier9 = errorContent;
        ValueSupplier valuesupplier10 = loadingContent;
        ValueSupplier valuesupplier11 = menuContent;
        int i = flags;
        int j = padding;
        int k = contentPadding;
        // The Composer and the unboxed int follow the stored values, matching the callee's
        // parameter order.
        return ScreensKt.channelScreenRestart(taptvviewmodel, channel1, valuesupplier, valuesupplier1, valuesupplier2, valuesupplier3, valuesupplier4, valuesupplier5, valuesupplier6, valuesupplier7, valuesupplier8, valuesupplier9, valuesupplier10, valuesupplier11, i, j, k, composer, changed);
    }
}
