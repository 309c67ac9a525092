/*
 * A seek bar that fans its change events out to any number of listeners instead of one. It
 * registers itself as the only listener on the base class, and each callback is forwarded in turn
 * to every listener in the list, in the order added. setTintColor tints both the thumb and the
 * progress drawable with one color.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class CustomSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Created in the constructor; every forwarding method iterates it, so it must exist before any
     * event is raised.
     */
    private List<SeekBar.OnSeekBarChangeListener> listeners;

    public CustomSeekBar(Context context, AttributeSet attrs) {

        super(context, attrs);
        
        initListeners();
    }

    /**
     * Inizializziamo la lista degli observer
     */
    private void initListeners() {

        listeners = new ArrayList<>();
        // Calls the base-class setter directly; going through the override would add this view to
        // its own list, and each event would then recurse into itself.
        super.setOnSeekBarChangeListener(this);
    }

    public void addListener(SeekBar.OnSeekBarChangeListener observer) {

        // contains uses equals, so adding the same listener twice has no effect and it is not
        // called twice per event.
        if (!listeners.contains(observer))
            listeners.add(observer);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        for (SeekBar.OnSeekBarChangeListener observer : listeners)
            observer.onProgressChanged(seekBar, i, b);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        for (SeekBar.OnSeekBarChangeListener observer : listeners)
            observer.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        for (SeekBar.OnSeekBarChangeListener observer : listeners)
            observer.onStopTrackingTouch(seekBar);
    }

    /**
     * Adds rather than replaces, so earlier listeners keep receiving events; null removes them all.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {

        if (l == null)
            listeners.clear();
        else
            addListener(l);
    }

    public void setTintColor(int color) {

        Drawable thumbDrawable = getThumb();
        // The drawable is wrapped before tinting and set back afterwards, since wrap may return a
        // new object and the tint must be applied to the drawable the view actually draws.
        thumbDrawable = DrawableCompat.wrap(thumbDrawable);
        DrawableCompat.setTint(thumbDrawable, color);
        setThumb(thumbDrawable);

        Drawable progressDrawable = getProgressDrawable();
        progressDrawable = DrawableCompat.wrap(progressDrawable);
        DrawableCompat.setTint(progressDrawable, color);
        setProgressDrawable(progressDrawable);
    }

    /**
     * Resolves a color resource id to a color with the view's own context, then tints as
     * setTintColor does.
     */
    public void setTintColorResource(int colorId) {
        setTintColor(ContextCompat.getColor(getContext(), colorId));
    }
}
