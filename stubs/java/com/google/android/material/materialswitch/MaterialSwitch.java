// Stand-in for the Material Components library (com.google.android.material), which can't be had
// on these machines: MaterialSwitch is a plain android.widget.Switch here. A real device build uses
// the real Material Components library.
package com.google.android.material.materialswitch;

import android.content.Context;
import android.widget.Switch;

public class MaterialSwitch extends Switch {
    public MaterialSwitch(Context context) { super(context); }
}
