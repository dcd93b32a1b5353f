/*
 * Exposes MainBinding's inflate function as a value that BaseActivity constructors take.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.MainBinding

internal val MainBindingInflater: (LayoutInflater) -> MainBinding = MainBinding::inflate
