/*
 * Loads the app's 48 emoticons once per process and turns chat text that names them into image
 * markup. The private constructor, run by getInstance on first use, fills smiles with bitmaps from
 * assets, then smilesDrawables from drawable resources, then the id and tag maps from those
 * drawables; fillMaps must stay after fillSmilesDrawables, or every tagToDrawable value is null.
 * transform uses idToTag to replace "(tag)" words and a few typed faces with <img src="id">
 * markup, where id is the 1-based emoticon number.
 */
package com.pritelio.placechat.release;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class SmilesLoader {

    private int sizeInText = 0;

    /**
     * Sizes both image arrays and bounds the loading loops; ids run from 1 to this value, array
     * indexes from 0 to one less.
     */
    public static final int    NO_OF_EMOTICONS = 48;
    public static final String STICKER_PREFIX  = "sticker_name:";

    /**
     * Each tag keeps its parentheses; the trailing number is the id fillMaps gives it, and its
     * drawable sits at that number minus one.
     */
    private static final String HAPPY        = "(happy)";        //1
    private static final String SAD          = "(sad)";          //2
    private static final String ECSTATIC     = "(ecstatic)";     //3
    private static final String CONTENT      = "(content)";      //4
    private static final String ANNOYED      = "(annoyed)";      //5
    private static final String DEPRESSED    = "(depressed)";    //6
    private static final String EMBARASSED   = "(embarassed)";   //7
    private static final String NERVOUS      = "(nervous)";      //8
    private static final String ANGRY        = "(angry)";        //9
    private static final String FURIOUS      = "(furious)";      //10
    private static final String DEVIOUS      = "(devious)";      //11
    private static final String BORED        = "(bored)";        //12
    private static final String SURPRISED    = "(surprised)";    //13
    private static final String TIRED        = "(tired)";        //14
    private static final String EXHAUSTED    = "(exhausted)";    //15
    private static final String DISGUSTED    = "(disgusted)";    //16
    private static final String SMELLS       = "(smells)";       //17
    private static final String REALLY       = "(really)";       //18
    private static final String HYPED        = "(hyped)";        //19
    private static final String GRUMPY       = "(grumpy)";       //20
    private static final String PROUD        = "(proud)";        //21
    private static final String CUTE         = "(cute)";         //22
    private static final String SNOB         = "(snob)";         //23
    private static final String EVIL         = "(evil)";         //24
    private static final String BRAT         = "(brat)";         //25
    private static final String SNEEZING     = "(sneezing)";     //26
    private static final String SOUR         = "(sour)";         //27
    private static final String SHOUTING     = "(shouting)";     //28
    private static final String LAUGHING     = "(laughing)";     //29
    private static final String RELAXED      = "(relaxed)";      //30
    private static final String EXCITED      = "(excited)";      //31
    private static final String TALKING      = "(talking)";      //32
    private static final String WINK         = "(wink)";         //33
    private static final String SHUTTIGHT    = "(shuttight)";    //34
    private static final String SLEEPY       = "(sleepy)";       //35
    private static final String KISSING      = "(kissing)";      //36
    private static final String SCARED       = "(scared)";       //37
    private static final String HORRIFIED    = "(horrified)";    //38
    private static final String CONFIDENT    = "(confident)";    //39
    private static final String STOIC        = "(stoic)";        //40
    private static final String INTENSE      = "(intense)";      //41
    private static final String GOOFY        = "(goofy)";        //42
    private static final String SERIOUS      = "(serious)";      //43
    private static final String THOUGHTFUL   = "(thoughtful)";   //44
    private static final String MODEL        = "(model)";        //45
    private static final String CONFUSED     = "(confused)";     //46
    private static final String FAKESMILING  = "(fakesmiling)";  //47
    private static final String SMILING      = "(smiling)";      //48


    /**
     * idToTag maps the id strings "1" to "48" to their tags, and tagToDrawable maps the same tags
     * to their loaded drawables; both are filled once in the constructor.
     */
    public HashMap<String, String> idToTag            = new HashMap<String, String>();
    public HashMap<String, Drawable> tagToDrawable    = new HashMap<String, Drawable>();
    public HashMap<String, Integer>  stickerNameToDrawable= new HashMap<String, Integer>();


    /**
     * smiles[i] and smilesDrawables[i] both hold emoticon id i+1.
     */
    public Bitmap[] smiles               = new Bitmap[NO_OF_EMOTICONS];
    public Drawable[] smilesDrawables    = new Drawable[NO_OF_EMOTICONS];

    private static volatile SmilesLoader mDefaultInstance = null;

    public static class StickerModel
    {
        public int id;
        public String tag;
        public StickerModel( String tag, int id)
        {
            this.id  = id;
            this.tag = tag;
        }
    }
    
    /**
     * Double-checked locking on the volatile field builds the loader at most once; only the first
     * caller's context is used and later ones are ignored. The first call does all the image
     * loading on the calling thread.
     */
    public static SmilesLoader getInstance(Context context){
        SmilesLoader localInstance = mDefaultInstance;
        if (localInstance == null) {
            synchronized (SmilesLoader.class) {
                localInstance = mDefaultInstance;
                if ( localInstance == null) {
                    localInstance = new SmilesLoader( context );
                    mDefaultInstance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private SmilesLoader( Context context )
    {
        sizeInText = (int) context.getResources().getDimension(R.dimen.smile_size );
        fillSmiles(context);
        fillSmilesDrawables(context);
        fillMaps();
    }

    /**
     * Loads assets emoticons/1.png to emoticons/48.png into smiles[0] to smiles[47]; what a
     * missing asset yields depends on Utils.getBitmapFromAsset.
     */
    private void fillSmiles( Context context )
    {
        for( short i = 0; i< NO_OF_EMOTICONS; i++ )
        {
            String path = "emoticons/"+(i+1)+".png";
            smiles[i]   = Utils.getBitmapFromAsset( context, path);
        }
    }

    /**
     * Null input becomes the text "null" through String.valueOf. Tag replacement runs first: each
     * pattern is an escaped parenthesis, the tag, then another escaped parenthesis, and since the
     * tag's own parentheses act as a regex group, the pattern matches the plain tag, so "(sad)"
     * becomes <img src="2">. Each tag needs its own opening parenthesis right before its word, so
     * "(smiling)" never matches inside "(fakesmiling)", and the map's iteration order does not
     * change the result.
     */
    public String transform( String message )
    {
        String msg = String.valueOf(message);

        for(Map.Entry<String, String> pair : idToTag.entrySet())
        {
            msg = msg.replaceAll("\\(" + pair.getValue() + "\\)", "<img src=\"" + pair.getKey() + "\">");
        }

        // Typed faces use ":" or "=" as eyes: ":)" and "=)" give id 1, ":(" and "=(" id 2, ":D"
        // and "=D" id 3, ";)" id 33, and ":O" and "=O" id 13, with only capital D and O matched.
        // They run after tag replacement, and the markup it inserts has "=" only before a double
        // quote, so none of these patterns hit it.
        msg = msg.replaceAll("[=][\\)]", "<img src=\"" + "1"  + "\">");
        msg = msg.replaceAll("[:][\\)]", "<img src=\"" + "1"  + "\">");

        msg = msg.replaceAll("[:][\\(]", "<img src=\"" + "2"  + "\">");
        msg = msg.replaceAll("[=][\\(]", "<img src=\"" + "2"  + "\">");

        msg = msg.replaceAll("[=][D]", "<img src=\"" + "3"  + "\">");
        msg = msg.replaceAll("[:][D]", "<img src=\"" + "3"  + "\">");

        msg = msg.replaceAll("[;][\\)]", "<img src=\"" + "33"  + "\">");

        msg = msg.replaceAll("[:][O]", "<img src=\"" + "13"  + "\">");
        msg = msg.replaceAll("[=][O]", "<img src=\"" + "13"  + "\">");

        return msg;
    }

    /**
     * Ties each id string to its tag and each tag to smilesDrawables[id - 1]; e.g. "33" maps to
     * "(wink)", and "(wink)" maps to smilesDrawables[32], which came from resource i0033.
     */
    private void fillMaps()
    {
        idToTag.put( String.valueOf( 1 ), HAPPY);
        tagToDrawable.put(HAPPY, smilesDrawables[0] );

        idToTag.put( String.valueOf( 2 ), SAD);
        tagToDrawable.put(SAD, smilesDrawables[1]);

        idToTag.put( String.valueOf( 3 ), ECSTATIC);
        tagToDrawable.put(ECSTATIC, smilesDrawables[2]);

        idToTag.put( String.valueOf( 4 ), CONTENT);
        tagToDrawable.put(CONTENT, smilesDrawables[3]);

        idToTag.put( String.valueOf( 5 ), ANNOYED);
        tagToDrawable.put(ANNOYED, smilesDrawables[4]);

        idToTag.put( String.valueOf( 6 ), DEPRESSED);
        tagToDrawable.put(DEPRESSED, smilesDrawables[5]);

        idToTag.put( String.valueOf( 7 ), EMBARASSED);
        tagToDrawable.put(EMBARASSED, smilesDrawables[6]);

        idToTag.put( String.valueOf( 8 ), NERVOUS);
        tagToDrawable.put(NERVOUS, smilesDrawables[7]);

        idToTag.put( String.valueOf( 9 ), ANGRY);
        tagToDrawable.put(ANGRY, smilesDrawables[8]);

        idToTag.put( String.valueOf( 10 ), FURIOUS);
        tagToDrawable.put(FURIOUS, smilesDrawables[9]);

        idToTag.put( String.valueOf( 11 ), DEVIOUS);
        tagToDrawable.put(DEVIOUS, smilesDrawables[10]);

        idToTag.put( String.valueOf( 12 ), BORED);
        tagToDrawable.put(BORED, smilesDrawables[11]);

        idToTag.put( String.valueOf( 13 ),  SURPRISED);
        tagToDrawable.put(SURPRISED, smilesDrawables[12]);

        idToTag.put( String.valueOf( 14 ), TIRED);
        tagToDrawable.put(TIRED, smilesDrawables[13]);

        idToTag.put( String.valueOf( 15 ),  EXHAUSTED);
        tagToDrawable.put(EXHAUSTED, smilesDrawables[14]);

        idToTag.put( String.valueOf( 16 ),  DISGUSTED);
        tagToDrawable.put(DISGUSTED, smilesDrawables[15]);

        idToTag.put( String.valueOf( 17 ),  SMELLS);
        tagToDrawable.put(SMELLS, smilesDrawables[16]);

        idToTag.put( String.valueOf( 18 ),  REALLY);
        tagToDrawable.put(REALLY, smilesDrawables[17]);

        idToTag.put( String.valueOf( 19 ),  HYPED);
        tagToDrawable.put(HYPED, smilesDrawables[18]);

        idToTag.put( String.valueOf( 20 ),  GRUMPY);
        tagToDrawable.put(GRUMPY, smilesDrawables[19]);

        idToTag.put( String.valueOf( 21 ), PROUD);
        tagToDrawable.put(PROUD, smilesDrawables[20]);

        idToTag.put( String.valueOf( 22 ), CUTE);
        tagToDrawable.put(CUTE, smilesDrawables[21]);

        idToTag.put( String.valueOf( 23 ), SNOB);
        tagToDrawable.put(SNOB, smilesDrawables[22]);

        idToTag.put( String.valueOf( 24 ), EVIL);
        tagToDrawable.put(EVIL, smilesDrawables[23]);

        idToTag.put( String.valueOf( 25 ), BRAT);
        tagToDrawable.put(BRAT, smilesDrawables[24]);

        idToTag.put( String.valueOf( 26 ), SNEEZING);
        tagToDrawable.put(SNEEZING, smilesDrawables[25]);

        idToTag.put( String.valueOf( 27 ), SOUR);
        tagToDrawable.put(SOUR, smilesDrawables[26]);

        idToTag.put( String.valueOf( 28 ), SHOUTING);
        tagToDrawable.put(SHOUTING, smilesDrawables[27]);

        idToTag.put( String.valueOf( 29 ), LAUGHING);
        tagToDrawable.put(LAUGHING, smilesDrawables[28]);

        idToTag.put( String.valueOf( 30 ), RELAXED);
        tagToDrawable.put(RELAXED, smilesDrawables[29]);

        idToTag.put( String.valueOf( 31 ), EXCITED);
        tagToDrawable.put(EXCITED, smilesDrawables[30]);

        idToTag.put( String.valueOf( 32 ), TALKING);
        tagToDrawable.put(TALKING, smilesDrawables[31]);

        idToTag.put( String.valueOf( 33 ), WINK);
        tagToDrawable.put(WINK, smilesDrawables[32]);

        idToTag.put( String.valueOf( 34 ), SHUTTIGHT);
        tagToDrawable.put(SHUTTIGHT, smilesDrawables[33]);

        idToTag.put( String.valueOf( 35 ), SLEEPY);
        tagToDrawable.put(SLEEPY, smilesDrawables[34]);

        idToTag.put( String.valueOf( 36 ), KISSING);
        tagToDrawable.put(KISSING, smilesDrawables[35]);

        idToTag.put( String.valueOf( 37 ), SCARED);
        tagToDrawable.put(SCARED, smilesDrawables[36]);

        idToTag.put( String.valueOf( 38 ), HORRIFIED);
        tagToDrawable.put(HORRIFIED, smilesDrawables[37]);

        idToTag.put( String.valueOf( 39 ), CONFIDENT);
        tagToDrawable.put(CONFIDENT, smilesDrawables[38]);

        idToTag.put( String.valueOf( 40 ), STOIC);
        tagToDrawable.put(STOIC, smilesDrawables[39]);

        idToTag.put( String.valueOf( 41 ), INTENSE);
        tagToDrawable.put(INTENSE, smilesDrawables[40]);

        idToTag.put( String.valueOf( 42 ), GOOFY);
        tagToDrawable.put(GOOFY, smilesDrawables[41]);

        idToTag.put( String.valueOf( 43 ), SERIOUS);
        tagToDrawable.put(SERIOUS, smilesDrawables[42]);

        idToTag.put( String.valueOf( 44 ), THOUGHTFUL);
        tagToDrawable.put(THOUGHTFUL, smilesDrawables[43]);

        idToTag.put( String.valueOf( 45 ), MODEL);
        tagToDrawable.put(MODEL, smilesDrawables[44]);

        idToTag.put( String.valueOf( 46 ), CONFUSED);
        tagToDrawable.put(CONFUSED, smilesDrawables[45]);

        idToTag.put( String.valueOf( 47 ), FAKESMILING);
        tagToDrawable.put(FAKESMILING, smilesDrawables[46]);

        idToTag.put( String.valueOf( 48 ),SMILING);
        tagToDrawable.put(SMILING, smilesDrawables[47]);
    }

    /**
     * Builds each resource name as "i" plus the id left-padded with zeros to four digits, then
     * looks it up among the app's drawables.
     */
    private void fillSmilesDrawables(Context context) {

        for( short i = 0; i<SmilesLoader.NO_OF_EMOTICONS; i++) {

            String resDrawable = "i";
            int emoticonId     = i+1;
            // For id 7 this is 4 - 1 = 3 zeros, giving "i0007"; id 48 gets 2 zeros, giving
            // "i0048".
            int numberOfZero = 4 - String.valueOf(emoticonId).length();

            for (int k = 0; k < numberOfZero; k++) {
                resDrawable = new StringBuilder(String.valueOf(resDrawable)).append(String.valueOf(0)).toString();
            }

            resDrawable = new StringBuilder(String.valueOf(resDrawable)).append(i+1).toString();

            Resources resources = context.getResources();
            // getIdentifier returns 0 when no such drawable exists, and getDrawable(0) then throws
            // Resources.NotFoundException out of the constructor, so every name from i0001 to
            // i0048 must exist.
            int id = resources.getIdentifier(resDrawable, "drawable", context.getPackageName());

            smilesDrawables[i] = resources.getDrawable(id);
            // A Drawable's bounds start empty, so it draws nothing until they are set; the
            // intrinsic width and height give each emoticon its natural size.
            smilesDrawables[i].setBounds(0, 0, smilesDrawables[i].getIntrinsicWidth(), smilesDrawables[i].getIntrinsicHeight());
        }
    }
}
