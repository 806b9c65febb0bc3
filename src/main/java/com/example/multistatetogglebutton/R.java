package com.example.multistatetogglebutton;

public final class R {
    public static final class attr {
        public static final int leftText = 0x7f0100da;
        public static final int middleText = 0x7f0100db;
        public static final int rightText = 0x7f0100dc;
        /** The button labels.
 @attr name com.example.multistatetogglebutton:values
        */
        public static final int values = 0x7f0100dd;
    }
    public static final class drawable {
        public static final int button_not_pressed = 0x7f020183;
        public static final int button_pressed = 0x7f020184;
        public static final int button_section_shape = 0x7f020185;
        public static final int button_states = 0x7f020186;
        public static final int ic_launcher = 0x7f0202b3;
    }
    public static final class id {
        public static final int button_na = 0x7f0e03f2;
        public static final int button_no = 0x7f0e03f1;
        public static final int button_yes = 0x7f0e03f0;
        public static final int mstb_button_view = 0x7f0e03ef;
    }
    public static final class layout {
        public static final int view_center_toggle_button = 0x7f0300a8;
        public static final int view_left_toggle_button = 0x7f0300a9;
        public static final int view_multi_state_toggle_button = 0x7f0300aa;
        public static final int view_right_toggle_button = 0x7f0300ab;
        public static final int view_three_state_toggle_button = 0x7f0300ac;
    }
    public static final class string {
        public static final int app_name = 0x7f080034;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f07007b;
        /** Application theme.
         */
        public static final int AppTheme = 0x7f07001f;
        public static final int BlackNormalText = 0x7f07007d;
        public static final int WhiteBoldText = 0x7f07007c;
    }
    public static final class styleable {
        /** Attributes that can be used with a MultiStateToggleButton.
     <p>Includes the following attributes:</p>
     <table>
     <colgroup align="left" />
     <colgroup align="left" />
     <tr><th>Attribute</th><th>Description</th></tr>
     <tr><td><code>{@link #MultiStateToggleButton_values com.example.multistatetogglebutton:values}</code></td><td> The button labels.</td></tr>
     </table>
     @see #MultiStateToggleButton_values
     */
        public static final int[] MultiStateToggleButton = {
            0x7f0100dd
        };
        /**
          <p>This symbol is the offset where the {@link com.example.multistatetogglebutton.R.attr#values}
          attribute's value can be found in the {@link #MultiStateToggleButton} array.

          @attr name com.example.multistatetogglebutton:values
        */
        public static final int MultiStateToggleButton_values = 0;
        /** Attributes that can be used with a ThreeStateToggleButton.
     <p>Includes the following attributes:</p>
     <table>
     <colgroup align="left" />
     <colgroup align="left" />
     <tr><th>Attribute</th><th>Description</th></tr>
     <tr><td><code>{@link #ThreeStateToggleButton_leftText com.example.multistatetogglebutton:leftText}</code></td><td></td></tr>
     <tr><td><code>{@link #ThreeStateToggleButton_middleText com.example.multistatetogglebutton:middleText}</code></td><td></td></tr>
     <tr><td><code>{@link #ThreeStateToggleButton_rightText com.example.multistatetogglebutton:rightText}</code></td><td></td></tr>
     </table>
     @see #ThreeStateToggleButton_leftText
     @see #ThreeStateToggleButton_middleText
     @see #ThreeStateToggleButton_rightText
     */
        public static final int[] ThreeStateToggleButton = {
            0x7f0100da, 0x7f0100db, 0x7f0100dc
        };
        /**
          @attr name com.example.multistatetogglebutton:leftText
        */
        public static final int ThreeStateToggleButton_leftText = 0;
        /**
          @attr name com.example.multistatetogglebutton:middleText
        */
        public static final int ThreeStateToggleButton_middleText = 1;
        /**
          @attr name com.example.multistatetogglebutton:rightText
        */
        public static final int ThreeStateToggleButton_rightText = 2;
    }
}
