/*
 * Builds an Android Drawable for an icon that is held inside the class as Base64-encoded PNG text
 * rather than as a resource file. The constructor captures Resources from a Context. getDrawable
 * then asks selectDensityBitmap for a bitmap, which reads the display density, picks one of five
 * encoded strings and hands it to decodeBase64Bitmap. Nothing is cached, so each getDrawable call
 * decodes a fresh Bitmap. A null Context makes every later getDrawable call return null.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * Package-private, so only code in this package can create it; after construction its fields never
 * change.
 */
class DensityIconProvider {
    /**
     * Null when the constructor got a null Context; both selectDensityBitmap and getDrawable
     * branch on this.
     */
    private final Resources resources;
    /**
     * Each of these five strings is one Base64-encoded PNG tied to a density bucket by its field
     * name. selectDensityBitmap picks among them only by comparing numeric density against fixed
     * thresholds, so renaming a field does not change which string is used.
     */
    private final String encodedPngHdpi = "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAABHNCSVQICAgIfAhkiAAAASxJREFUWIXtlj1LA0EQht8RQYilH/j//ANiJakESQjYWlooaG9hkR9jb2N7guYuj0U2ZFlUonPHbrEvbHFwN/PcvHczI1VVVQ0r8wYA9iWNw+XUzBpvTBcMcAU04VwCI0/MXSfTWNKZpJGkTtKhM97/FCozYaMWeAIOcsGsbQL4BO6AbNWZRDAdcA8c5QBJbeqAZ+A4F0xs0wJ4yAITgFKbHnNWJrVpDpwMlfPHPhQ68IVWfWathaQXSaeAN/fMzLqt705sirXs6ex9l3fH+5p967fRMZW0lHSu1WiQpA9Jt5Jee8jd/vmJHB/1tmBl/PYRUFmNMYIqY3QkYGUM1wiorPUjgipjQUvAYvta4IbMO3XcPCXpzRnPB2RmDTDTZgRdm9m7F6qqqmpIfQF6GgGuWdt2rQAAAABJRU5ErkJggg==";
    private final String encodedPngMdpi = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAwElEQVRIS+WUwQ3CMAxF/zuyDeOAEEwCJ3ZBCCHGYRlAQS4gRaFpnSq5gK9p3qvt2Khx0JivPxOEEPZWUmDnLa27RG/4VtJN0hy4eiQuQQJfABcPvMt27MMIfpe0BM5jd+LzQUECXwGnEvhgBgl8DRxL4VlBBH9I2gCHKfBeQQS38yDJJCUxA6xfXXz1oLmg++3XQNmbr1+iT2pNm5yR1H2mGUndQeuR2B6quyoykrrLLpG0Wdclk+ZedlOhvyV4AgecXhmoL1tiAAAAAElFTkSuQmCC";
    private final String encodedPngXhdpi = "iVBORw0KGgoAAAANSUhEUgAAAD8AAAA/CAYAAABXXxDfAAAABHNCSVQICAgIfAhkiAAABCpJREFUaIHtmttrXUUUh7/JpY1Ja6upSoMaIsU2Glv64oOCCF6gaIq14oMVBP8NjQhafROfBZWCSFHxhhd8ExVFDK3RiJSKsUVS1Ni0pGmiycnnw0zMyTGXc/Rk73jY38vJZQ5r/faetWbWmoGCgoKCgoKCgoLGIuRlWN0NXAGMhxCO5eFDS9YG1Q3AdqAfuAEYUceBMyGE6az9yRR1u/qEesLIKfVZtSdv39YUtU99PAmfTOKn0gMYSKGQGZlN+ySsH7gfuK7MdivQCQjMZuUPZCBebWEhxg8Ae8v+XQLOAkPAIDC61v5khtqcYnxAPeli5tRz6rvqjWp73v7WFbU3CT+RYrucC+rr6u1qm9qUt791Q92jPqYOqdNloksp2b2qHlS35O1r3VCb1B1J+FcVb3tWHVM/VPerl+ftb91IwremqT68RIyfVz9Wb1EvzdvfupLe+ID6k/pHhfhJ9ah6m9qu5ra1rjtlMT5cIbykXlSPqP3qloYRblzOeleI8XH1PfXeRovxFhfW8aEK4aUk/FP1robK6gDqNS6s49MV4qfU9+eF22Dr+O401U+6eAMzl35/xbicNZzwviR8cImpPqG+oR5Qt+Xt60rUVNgYGxGdwH3E6mxvxZA5YAr4DBgHutSuOvhZC2PExoirDaxpyVG7gUeAQywuS+eZI1ZqE8AMsUzNmpeAJ0MIM6sNrPrNq7uAg0ThVy/z3QA0A3lm9k1U+VJrmfadxJ7b9SuMCdUaXkOqtl+L+PPACHAauBJoW2KMFZ95ULXtqsWHEIbVF4nT+iHg2mWGlsi4HbWE/aqotY11BnghGdgP3LSE4XPA88C3xIyfNaPEZLsqNYlPffUR9U0Wplf5AwjARmAncBz4LoRwthYbWfKvGpghhGMqRLFbgauADcSQ2AQ8APwJzKqfA5PVrLv/K9Ru9Rlj/T5Tsdu7qL6t3qp22Chl7DzqBrVHfdp/dm5K6q/qR8Ym5ea8/a07xnp+j/qU+nXFA5hVf1dfU+9WL8vb33L+86FFCKEEDKmt6U8dQDfxJKaZmBPuIWV+9QvgwnrIAXU7sQkhDKoTRMGPAtvSz01AO3FbfAnxhOYbYkJsHNRWY2fnsPr9EjlgTP1AvbmRc0DfCjngF+NJzb68c0DdDypTDhhW5/f+G4nl7/w+oBPYRyx7m9RPQggT9fajGtbslDblgGlizB8CulhIgh3Ag8QH85t6HJhdD0mwbpTtAw6rPy6zDziq7rLRTmnh7yS4Y4UcMKq+pd5hxu3tNb+ckNpJP6jvlNncmT6bib2BO4EvgZ+JfYNMyOxaSsoBM8Ri6GFiMdRGLIMngc3E/UBjkpbBHmMxNH9T47T6nPHIqzlLfzK9hxdCKKmjwBHiG+8ltsZeBk6lZTI7f7I0Vo7r4AZmQUFBQUFBQUFBo/EXaw062iyeaqEAAAAASUVORK5CYII=";
    private final String encodedPngXxhdpi = "iVBORw0KGgoAAAANSUhEUgAAAFQAAABUCAYAAAAcaxDBAAAABHNCSVQICAgIfAhkiAAABIJJREFUeJztnFtrXFUUx/87TVsrKlqrtVjTppdIraLgR/ADKCq0+FBQX0SLVVtvSL1BRMFv4UO80DdRfPTJBy9EY2OmddRUfFDwQbBp5pL59WGv2HGcMzlnYtw7df3gQOYwlz+Ltff+719WjuQ4juM4juM4juM4jvM/JqQWsBLAiKRN9rIZQuik1LMSWQcU2CBpp6SH7NYpSfUQwlI6VYMZTS2gCAvmXkmHJB2x21dJmgJqIYRWMnHrEeBW4GXgNNCyaw6YBO5Ora+I7DIUGJV0QNJ9itk5oUs690p6UNJmYEnSTM7DPznABmDCMnOaYr4BjgJXptbcSzYZaqv5TsWsPCRpf8FbG5Jakjba5fQCjADXAa8BdZsvu+nY1QZmgBPA1tS6s8SG+S4L5jzQtOD1BnQJmAUeB26xjHa66ZozT1pmNgvmzDbwHXAc2GcLl9NLH2vUm5kADcvMoxbMzal1ZwcwCtxhmbkczF46wHngK+AYcLNnZh8ob40WgK+BV4BtPmf2gbia7+rKzKI5s0FczV8FxlPrzhKqWaMa8BKwLbXuLKGaNToLPAXs9mHeB6pZo++BF4mrv++C+kE5a9S0YD5j73dr1AvlrdEC8bDjWWAMt0b/hPLW6IIFexLYTjxUdrqhvDVqEreTk8C+1LqzhGrW6AfgdeCm1LqzhGrW6EfgOeLe3Id5L1SzRj8Rt5O34daoP5S3RvPAC8BB4IrUuteCVVkUBhfU+jEiaVzSA5JawGp+fi1ZlPSOpN9DCJVEDt3owKW6+WFJ90u6c4WPdCS1Ja2HKuUfku6RVKtaVR0qQylfUOumu6UmdxoaMtmGHfKbFNtjjkjavYrvuezw05x/mWED2lRs3HpfUl1xbnQ05FANIXSAuqQpu3WvpIMrfAzFBoWO/Z0zDQ2pcei5L4SwBMxJelfRZhzWYNvUlvSbpI8k/aIY3FxZVNRauRd1VYtJCKEtaQboSNqi2Mi1R3Eq6bdKtiSdlvSxpHMhhMZqfv+yhXj2ecBOjn7ucyjSvfWsA88D+/Gzz2JsPz8OvAX8asErOhypA08SW2qy7qJOimXqDuBNO1Fq9wlox/b1s8TK5vbUurOGeCY6YcN/bsDwXyQ2MpzEa++DseF/uwX124KAQqwnTVtQb8DLxsXgRbq1gXj2+QZwhv4LFcTWmxrwGLAHWC+HKP89VLNUNeBpC6qXRoqgmqWas0zdgVuqYihvqRrE1f8EcH1q3VlDeUt1AfiSuKMaS607ayhvqc4DX1hQt+KWqhi8JXxtoJylWiR2Mz9K7Bn1Wn4RlLdULZseniB2p7ilKoJqlmoGeAS4EbdUxVDNUn1OPPq7NrXurKG8pVoAPiP+i+I1qXX3ko0VsWeJLBf+TkmqFbx1i+KTHTYqwy6UbAIqxcKfpOXC33uSZvX3EnVb0hlJn0j6VLGYlhXZ+boBhT9JOifpQ0kfhBCmE0lcn/RYqnm73gbuytmLZm09zG+OSXrYbk1JOmtZnCVZB1T6qwf1anv5pz9eyHEcx3Ecx3Ecx3EcJ2MuAlBhdTMMN52wAAAAAElFTkSuQmCC";
    private final String encodedPngXxxhdpi = "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAABHNCSVQICAgIfAhkiAAAAhpJREFUeJzt3E1OVEEUxfEq4wcK8rEDVuYaZCWwEAwxMYCRBAIajdHFOHDk4DAQBpAQOK/vfReq/795d27O6Ze8rlevWgMAAAAAAAAAAHjEJO1K2q2eYyldhX+NEuZ0K3xKmNMd4VPCHO4JnxIyPTD8a++q5x2KGf6+pOfVMw/DDP+DpBfVMw/DDP+A8AOZ4X+U9LJ65mGY4X8i/EBm+IeSXlXPPAwz/CPCDzQh/JXqmYdhhv+Z8AOZ4X+R9Lp65mGY4Z8QfiAz/FNJb6pnHoYZ/pmk1eqZh2GGfy5prXrmYZjhXxB+IDP8r5LeVs88DDP8b4QfyAz/u6T16pmHYYb/Q9JG9czDMMP/KWmzeuZhmOH/krRVPfMwzPB/L3v4PfLL9H9PznvjI39ba/8iZyiw3Xv/M/XDYds3JoTfWmsjLDEs9CN+FjHBxPDRAgog/MWEXAGYbuECeu87rbW9gFmWUsgVQAnThd0F9d53JLW2fLehqh7gBv6IPQJmCSxFZDBLYDEug1kCy9EZzBJ4IJPBLIFHkhnMEngon8EsgW0pGcwS2JiVwSyBrYkZzBJOxebceGYJbE/PYJbACxoZzBJ4RSmDWcIxJSQwS+A11QxmCbyoncEsgaMKMpglcFhHBrMEjqvJYJbAgU0ZzBI4siyDWQKH9mV4YAkcW5npnhIIfw53lED4c7pVAuFXEMfXAwAAAAAAAACAJ+ASFzT+qrSIqtcAAAAASUVORK5CYII=";

    /**
     * Resources is read once here, so a Context supplied later has no effect.
     */
    DensityIconProvider(Context context) {
        this.resources = context != null ? context.getResources() : null;
    }

    private Bitmap decodeBase64Bitmap(String base64) {
        // Flag 0 is Base64.DEFAULT; malformed input makes decode throw IllegalArgumentException
        // rather than return null.
        byte[] bytes = Base64.decode(base64, 0);
        // BitmapFactory returns null if the bytes are not a decodable image, and that null would
        // be passed on to BitmapDrawable unchecked.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // Picks the embedded icon matching the screen density; the hdpi icon is the fallback.
    private Bitmap selectDensityBitmap() {
        if (this.resources != null) {
            float density = this.resources.getDisplayMetrics().density;
            // Thresholds are tested from the highest down, so the first one met wins. A density of
            // 2.625 fails 4.0 and 3.0, meets 2.0 and gets the xhdpi string. Exactly 1.0 gets the
            // mdpi string. Anything below 1.0, such as 0.75, falls through to the hdpi string
            // rather than a smaller one.
            return density >= 4.0f ? decodeBase64Bitmap(this.encodedPngXxxhdpi) : density >= 3.0f ? decodeBase64Bitmap(this.encodedPngXxhdpi) : density >= 2.0f ? decodeBase64Bitmap(this.encodedPngXhdpi) : density >= 1.5f ? decodeBase64Bitmap(this.encodedPngHdpi) : density >= 1.0f ? decodeBase64Bitmap(this.encodedPngMdpi) : decodeBase64Bitmap(this.encodedPngHdpi);
        }
        return decodeBase64Bitmap(this.encodedPngHdpi);
    }

    /**
     * Returns null, not a placeholder, when no Resources were available, so callers must check for
     * null.
     */
    public Drawable getDrawable() {
        if (this.resources != null) {
            // Passing resources lets BitmapDrawable take its target density from this Resources'
            // display metrics; a new drawable and a newly decoded bitmap are created on every
            // call.
            return new BitmapDrawable(this.resources, selectDensityBitmap());
        }
        return null;
    }
}
