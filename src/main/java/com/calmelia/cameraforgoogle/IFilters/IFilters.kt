package com.calmelia.cameraforgoogle.IFilters

import android.content.Context

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * The IF filters' base: a fragment shader that reads the texel into `c`, runs the filter's colour steps
 * and writes it back clamped. `vignette` is 0 at the centre and about 1 at the corners.
 */
open class IFImageFilter(context: Context, colourSteps: String) : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER, """
        precision mediump float;
        varying highp vec2 textureCoordinate;
        uniform sampler2D inputImageTexture;

        void main() {
            vec4 texel = texture2D(inputImageTexture, textureCoordinate);
            vec3 c = texel.rgb;
            float luma = dot(c, vec3(0.299, 0.587, 0.114));
            float vignette = distance(textureCoordinate, vec2(0.5)) * 1.41;
            $colourSteps
            gl_FragColor = vec4(clamp(c, 0.0, 1.0), texel.a);
        }
    """)

/** Faded pink, lifted shadows. */
class IF1977Filter(context: Context) : IFImageFilter(context, """
    c = c * 0.82 + vec3(0.15, 0.04, 0.08);
""")

/** Brighter, cool and airy. */
class IFAmaroFilter(context: Context) : IFImageFilter(context, """
    c = pow(c, vec3(0.8)) * vec3(0.98, 1.02, 1.1);
""")

/** Hard contrast with a metallic yellow tint. */
class IFBrannanFilter(context: Context) : IFImageFilter(context, """
    c = (c - 0.5) * 1.4 + 0.5;
    c = mix(c, vec3(luma), 0.3) * vec3(1.06, 1.02, 0.82);
""")

/** Washed-out warm sepia with dark corners. */
class IFEarlybirdFilter(context: Context) : IFImageFilter(context, """
    c = mix(c, vec3(luma) * vec3(1.12, 0.95, 0.72), 0.55) + 0.05;
    c *= 1.0 - 0.35 * vignette * vignette;
""")

/** Rich saturated warmth with a strong vignette. */
class IFHefeFilter(context: Context) : IFImageFilter(context, """
    c = mix(vec3(luma), c, 1.4) * vec3(1.08, 1.0, 0.9);
    c *= 1.0 - 0.5 * vignette * vignette;
""")

/** Icy blue, bright highlights. */
class IFHudsonFilter(context: Context) : IFImageFilter(context, """
    c = pow(c, vec3(0.9)) * vec3(0.88, 1.0, 1.22);
""")

/** Black and white. */
class IFInkwellFilter(context: Context) : IFImageFilter(context, """
    c = vec3(smoothstep(0.0, 1.0, luma));
""")

/** Punchy colour, deep shadows, dark lens corners. */
class IFLomoFilter(context: Context) : IFImageFilter(context, """
    c = smoothstep(0.0, 1.0, mix(vec3(luma), c, 1.5));
    c *= 1.0 - 0.7 * vignette * vignette;
""")

/** Burnt orange glow. */
class IFLordKelvinFilter(context: Context) : IFImageFilter(context, """
    c = c * vec3(1.25, 0.95, 0.6) + vec3(0.06, 0.03, 0.0);
""")

/** Pastel peach and lavender. */
class IFNashvilleFilter(context: Context) : IFImageFilter(context, """
    c = c * vec3(0.95, 0.85, 0.72) + vec3(0.08, 0.06, 0.14);
""")

/** Soft golden light. */
class IFRiseFilter(context: Context) : IFImageFilter(context, """
    c = mix(c, vec3(1.0, 0.86, 0.6), 0.2) * 1.08;
""")

/** Faded and low contrast. */
class IFSierraFilter(context: Context) : IFImageFilter(context, """
    c = (c - 0.5) * 0.7 + vec3(0.55, 0.52, 0.5);
""")

/** Smoky purple-brown, burnt edges. */
class IFSutroFilter(context: Context) : IFImageFilter(context, """
    c = mix(c, vec3(luma), 0.5) * vec3(1.0, 0.88, 0.95);
    c *= 1.0 - 0.6 * vignette;
""")

/** Hot centre fading to dark orange edges. */
class IFToasterFilter(context: Context) : IFImageFilter(context, """
    c = c * vec3(1.1, 0.92, 0.72) + vec3(0.12, 0.04, 0.0) * (1.0 - vignette);
    c *= 1.0 - 0.45 * vignette;
""")

/** Warm and faded, yellowed highlights. */
class IFValenciaFilter(context: Context) : IFImageFilter(context, """
    c = c * vec3(0.92, 0.88, 0.8) + vec3(0.1, 0.08, 0.02);
""")

/** Washed-out yellow, more exposure. */
class IFWaldenFilter(context: Context) : IFImageFilter(context, """
    c = c * vec3(1.05, 1.05, 0.78) + vec3(0.09, 0.09, 0.0);
""")

/** Cross-processed: hard reds, greens lifted, blues crushed. */
class IFXprollFilter(context: Context) : IFImageFilter(context, """
    c = vec3(smoothstep(0.05, 0.95, c.r), pow(c.g, 0.85), c.b * 0.75 + 0.1);
""")
