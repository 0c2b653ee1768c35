/*
 * Wraps a side sheet behavior to compute a size from three of its fields.
 */
package app.sidesheet;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.sidesheet.c_2;

public final class SideSheetWidthHelper extends c_2 {
    public final SideSheetBehavior<? extends View> sideSheet;
    
    public SideSheetWidthHelper(SideSheetBehavior<? extends View> sideSheet) {
        this.sideSheet = sideSheet;
    }
    
    // Difference of the behavior's sizes, never below zero
    public final int a() {
        // For m=300, l=200, n=40 this gives 60; if l were 280, the raw -20 clamps to 0.
        return Math.max(0, 
            sideSheet.m - sideSheet.l - sideSheet.n);
    }
}
