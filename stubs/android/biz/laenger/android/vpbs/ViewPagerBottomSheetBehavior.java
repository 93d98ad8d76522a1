/*
 * Stand-in for the bottom-sheet behaviour of the biz.laenger.android.vpbs library, which no
 * registry here serves. It hands all of its work on to material's BottomSheetBehavior.
 */
package biz.laenger.android.vpbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public ViewPagerBottomSheetBehavior() {
    }

    public ViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(V view) {
        return (ViewPagerBottomSheetBehavior<V>) BottomSheetBehavior.from(view);
    }
}
