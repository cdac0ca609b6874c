package com.qualeno.app.store;

import com.qualeno.lifx.beta.R;

/**
 * Represents the light bulb connector types
 */
public enum CapType {
    /** The LIFX bulb has a Bayonet socket connector */
    Bayonet,

    /** The LIFX bulb has an Edison screw connector for the USA & Canada */
    EdisonNA,

    /** The LIFX bulb has an Edison screw connector for South America except Brazil */
    EdisonSA,

    /** The LIFX bulb has an Edison screw connector for Japan & Taiwan */
    EdisonJapan,

    /** The LIFX bulb has an Edison screw connector for the rest of the world */
    EdisonOther,

    /** The LIFX bulb has an Edison screw connector - region not specified */
    Edison,

    /** The LIFX bulb fits downlight fixtures */
    Downlight;

    /** Collapses the region-specific Edison types into the general Edison type */
    public final CapType getBaseType() {
        // Bayonet, Edison and Downlight map to themselves; only the four regional Edison types
        // collapse to Edison. Default covers constants added later.
        switch (this) {
            default:
            case Bayonet:
            case Edison:
            case Downlight:
                return this;
            case EdisonNA:
            case EdisonSA:
            case EdisonJapan:
            case EdisonOther:
                return Edison;
        }
    }

    /** Pick out the string resource to use based on the type of cap */
    public final int getNameResId() {
        // Resolved through the base type, so all regional Edison types share the Edison name and
        // icon.
        switch (getBaseType()) {
            case Bayonet: return R.string.store_cap_bayonet;
            case Edison: return R.string.store_cap_edison;
            case Downlight: return R.string.store_cap_downlight;
        }

        return 0;
    }

    /** Pick out the string resource to use for each configuration */
    public final int getRegionResId() {
        switch (this) {
            case EdisonNA: return R.string.store_cap_region_na;
            case EdisonSA: return R.string.store_cap_region_sa;
            case EdisonJapan: return R.string.store_cap_region_japan;
            case EdisonOther: return R.string.store_cap_region_other;
            // Only the regional Edison types have a region; plain Edison, Bayonet and Downlight
            // return 0.
            default: return 0;
        }
    }

    /** Choose the correct icon resource for the given configuration */
    public final int getIconResId() {
        switch (getBaseType()) {
            case Bayonet: return R.drawable.ic_store_bayonet;
            case Edison: return R.drawable.ic_store_edison;
            case Downlight: return R.drawable.ic_store_downlight;
        }

        return 0;
    }

    /** Return the display name for the base type of this cap */
    public final String getDisplayName() {
        // Any base type without a case here has the empty string as its display name.
        switch (getBaseType()) {
            case Bayonet: return "Bayonet";
            case Edison: return "Edison Screw";
            case Downlight: return "Downlight";
        }

        return "";
    }

    /** Return the region name associated with this type */
    public final String getRegionName() {
        // Non-regional types, including plain Edison, fall through to the empty string.
        switch (this) {
            case EdisonNA: return "USA & Canada";
            case EdisonSA: return "South America except Brazil";
            case EdisonJapan: return "Japan & Taiwan";
            case EdisonOther: return "Rest of World";
        }

        return "";
    }
}
