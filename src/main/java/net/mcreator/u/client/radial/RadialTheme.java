/*
 * Holds the colours, layout numbers and sounds a radial menu draws and plays with, each field
 * starting at a neutral default. builder() gives a fresh instance, and every setter writes its
 * fields on that same instance and returns it, so one chain configures one object. The HELIOSERA
 * preset is built by such a chain when the class loads and is a single shared instance.
 */
package net.mcreator.u.client.radial;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The look of a radial menu: every colour, layout number and sound the
 *  wheel draws with. Colours are ARGB (0xAARRGGBB) in plain fields,
 *  set fluently per call site. */
@OnlyIn(Dist.CLIENT)
public final class RadialTheme {

    // Surfaces.
    public int base = 0xC0080808, segment = 0xB0202020, segmentLit = 0xE0505050;
    // Segment borders.
    public int rim = 0xFF606060, rimLit = 0xFFFFFFFF;
    /**
     * Hub fill and hub ring colours, set as a pair only through center(fill, ring).
     */
    public int center = 0xD0101010, centerRing = 0xFFA0A0A0;
    public int text = 0xFFFFFFFF, textDim = 0xFFA0A0A0, accent = 0xFFFFFFFF;
    // Sweep, facets and fringe are off by default.
    public int sweep = 0, facetLine = 0;
    public int fringeA = 0, fringeB = 0;
    /**
     * The facet counts keep their defaults of 3 and 2 even while facets are off; facets(...)
     * replaces both counts, the contrast and the line colour in one call.
     */
    public int facetsAround = 3, facetsRadial = 2;
    public float facetContrast = 0.0f;
    /**
     * Changed only by rim(idle, lit, width), together with both rim colours.
     */
    public int rimWidth = 1;
    // Layout.
    public int pop = 3, gap = 3;
    /**
     * shade and idleIcon are floats that layout(...) sets along with pop and gap.
     */
    public float shade = 0.18f;
    public int iconOutline = 0xA0000000;
    public float idleIcon = 0.5f;

    // Default sounds: button clicks on hover and pick, none on open.
    public SoundEvent hover = SoundEvents.UI_BUTTON_CLICK.value(), pick = SoundEvents.UI_BUTTON_CLICK.value();
    public SoundEvent open = null;
    /**
     * A single volume serves the open, hover and pick sounds alike.
     */
    public float hoverPitch = 1.8f, pickPitch = 1.2f, openPitch = 1.0f, volume = 0.35f;

    /** A theme with the neutral defaults. */
    public static RadialTheme builder() {
        // Each call makes a new object, so chaining setters on it never alters another theme.
        return new RadialTheme();
    }

    // ---- fluent setters --------

    public RadialTheme base(int c) {
        base = c;
        return this;
    }

    public RadialTheme segment(int idle, int lit) {
        segment = idle;
        segmentLit = lit;
        return this;
    }

    public RadialTheme rim(int idle, int lit, int width) {
        rim = idle;
        rimLit = lit;
        rimWidth = width;
        return this;
    }

    public RadialTheme center(int fill, int ring) {
        center = fill;
        centerRing = ring;
        return this;
    }

    public RadialTheme text(int title, int dim) {
        text = title;
        textDim = dim;
        return this;
    }

    /**
     * The sweep colour is set here with the accent, so passing 0 as sweepC keeps the sweep off.
     */
    public RadialTheme accent(int c, int sweepC) {
        accent = c;
        sweep = sweepC;
        return this;
    }

    public RadialTheme facets(int around, int radial, float contrast, int line) {
        facetsAround = around;
        facetsRadial = radial;
        facetContrast = contrast;
        facetLine = line;
        return this;
    }

    public RadialTheme fringe(int a, int b) {
        fringeA = a;
        fringeB = b;
        return this;
    }

    /**
     * The parameters share the field names, so the fields are reached through this.
     */
    public RadialTheme layout(int pop, int gap, float shade, float idleIcon) {
        this.pop = pop;
        this.gap = gap;
        this.shade = shade;
        this.idleIcon = idleIcon;
        return this;
    }

    public RadialTheme iconOutline(int c) {
        this.iconOutline = c;
        return this;
    }

    /**
     * Replaces all three sounds, their pitches and the shared volume at once; a null open keeps
     * the wheel silent on opening.
     */
    public RadialTheme sounds(SoundEvent open, float openPitch,
            SoundEvent hover, float hoverPitch, SoundEvent pick, float pickPitch, float volume) {
        this.open = open;
        this.openPitch = openPitch;
        this.hover = hover;
        this.hoverPitch = hoverPitch;
        this.pick = pick;
        this.pickPitch = pickPitch;
        this.volume = volume;
        return this;
    }

    /** Warm amber preset with facets, a colour fringe and amethyst sounds. */
    public static final RadialTheme HELIOSERA = builder()
            .base(0xB80B0703).segment(0xA82A1A07, 0xD8B9781A).rim(0xFF7A5418, 0xFFFFE597, 1)
            .center(0xD0140D04, 0xFFE8B550).text(0xFFFFF3CF, 0xFFD2AE68).accent(0xFFFFF6D8, 0x80FFF2C0)
            .facets(3, 2, 0.16f, 0x50FFE7A0).fringe(0x60FF8A3A, 0x605CCBFF)
            .layout(3, 3, 0.22f, 0.5f).iconOutline(0xB0160B02)
            .sounds(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6f, SoundEvents.AMETHYST_BLOCK_HIT, 1.7f,
                    SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.5f);
}
