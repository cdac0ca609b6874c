package com.qualeno.app.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an item we can display in the item list
 */
public class InventoryItem implements Parcelable {
    /** String resource of the item's title */
    final int titleResId;

    /** The images for this item */
    final int[] imageResIds;

    /** The background image to display behind the text */
    final int backgroundResId;

    /** The number of items in stock */
    final int stockCount;

    /** The sorting order of the item */
    final int sortOrder;

    /** The cap, body color and product ID combinations added to this item */
    final List<ProductIdEntry> productIds;

    /** The price in cents */
    int priceCents;

    /** Position of the item on the shelf */
    final int shelfPosition;

    /** Marketing SKU */
    final String sku;

	public InventoryItem(int titleResId, int sortOrder, int backgroundResId,
            int shelfPosition, int stockCount, String sku, int priceCents, int[] imageResIds) {
        // Starts empty and is filled through addProductId.
        productIds = new ArrayList<ProductIdEntry>();
        this.stockCount = stockCount;
        this.titleResId = titleResId;
        this.sortOrder = sortOrder;
        this.imageResIds = imageResIds;
        this.priceCents = priceCents;
        this.backgroundResId = backgroundResId;
        this.shelfPosition = shelfPosition;
        this.sku = sku;
	}

	/**
	 * Returns this so several entries can be chained onto a new item.
	 */
	public final InventoryItem addProductId(CapType cap, BodyColor color, String productId) {
		productIds.add(new ProductIdEntry(cap, color, productId));
		return this;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Save the product ID list
        dest.writeInt(productIds.size());
        // Cap and colour are written by enum name. The reading constructor turns them back with
        // valueOf, so a null cap or colour throws here.
        for(ProductIdEntry productId : productIds) {
            dest.writeString(productId.capType.name());
            dest.writeString(productId.bodyColor.name());
            dest.writeString(productId.productId);
        }

        dest.writeInt(titleResId);
        dest.writeInt(sortOrder);
        dest.writeInt(backgroundResId);
        dest.writeInt(shelfPosition);
        dest.writeInt(stockCount);
        dest.writeInt(priceCents);

        // Written with a length prefix so the reader knows how many ints follow. A null array
        // throws.
        dest.writeInt(imageResIds.length);
        for (int imageResId : imageResIds) {
            dest.writeInt(imageResId);
        }
        dest.writeString(sku);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A change to one must be
     * made in the other.
     */
    InventoryItem(Parcel in) {
        int productIdCount = in.readInt();
        productIds = new ArrayList<ProductIdEntry>(productIdCount);

        for(int i = 0; i < productIdCount; ++i) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            CapType capType = CapType.valueOf(in.readString());
            BodyColor bodyColor = BodyColor.valueOf(in.readString());
            String productId = in.readString();
            productIds.add(new ProductIdEntry(capType, bodyColor, productId));
        }

        titleResId = in.readInt();
        sortOrder = in.readInt();
        backgroundResId = in.readInt();
        shelfPosition = in.readInt();
        stockCount = in.readInt();
        priceCents = in.readInt();
        // The array length comes from the prefix written just before the IDs.
        imageResIds = new int[in.readInt()];
        for (int i = 0; i < imageResIds.length; i++) {
            imageResIds[i] = in.readInt();
        }
        sku = in.readString();
    }

    /** How we create the object from the parcel */
    public static final Creator<InventoryItem> CREATOR = new Creator<InventoryItem>() {
        @Override
        public final InventoryItem createFromParcel(Parcel in) {
            return new InventoryItem(in);
        }

        @Override
        public final InventoryItem[] newArray(int size) {
            return new InventoryItem[size];
        }
    };

    /** Associates the cap and body stock */
    static class ProductIdEntry {
        /** The connector type */
        public CapType capType;

        /** The body color */
        public BodyColor bodyColor;

        /** The product ID */
        public String productId;

        private ProductIdEntry(CapType capType, BodyColor bodyColor, String productId) {
            this.capType = capType;
            this.bodyColor = bodyColor;
            this.productId = productId;
        }
    }
}
