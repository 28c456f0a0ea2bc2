/*
 * Turns a screen or cell size and grid counts into the six cell measurements in pixels. Each
 * public method derives a cell height and width for its layout, and sizes() then fits the icon and
 * label into that cell.
 */
package app.gl.launcher;

/**
 * Sizes of one grid cell for SizeSettings, in pixels. Each method returns
 * {item height, largest icon height, largest label text size, icon height kept within
 * half..all of the largest, label height under that icon, label width}.
 */
class TileSizer {

    /** App drawer: rows x columns fill the page, each cell padded on all sides. */
    static int[] calcPaddedSizes(int screenHeight, int screenWidth, int rows, int columns, int padding, int iconHeight) {
        // Integer division floors the cell: a height of 1920 with 5 rows and padding 10 gives 384
        // - 20 = 364; zero rows or columns throws ArithmeticException.
        return sizes(screenHeight / rows - 2 * padding, screenWidth / columns - 2 * padding, iconHeight);
    }

    /** Folder: columns share the width, each cell as tall as a square icon and its label. */
    static int[] calcGridSizes(int screenWidth, int columns, int padding, int iconHeight) {
        int width = screenWidth / columns - 2 * padding;
        // The height is the width plus a quarter for the label: a width of 100 gives a height of
        // 125, so the largest icon is min(100, 100) = 100.
        return sizes(width + width / 4, width, iconHeight);
    }

    /** Home: rows x columns fill the home page with no padding. */
    static int[] calcFitSizes(int screenHeight, int screenWidth, int rows, int columns, int iconHeight) {
        return sizes(screenHeight / rows, screenWidth / columns, iconHeight);
    }

    /** Dock: one row of columns, each cell itemSize tall. */
    static int[] calcItemSizes(int screenWidth, int columns, int itemSize, int padding, int iconHeight) {
        return sizes(itemSize - 2 * padding, screenWidth / columns - 2 * padding, iconHeight);
    }

    /** The icon takes at most four fifths of the cell height and never more than its width. */
    private static int[] sizes(int itemHeight, int itemWidth, int iconHeight) {
        int maxIcon = Math.min(itemHeight * 4 / 5, itemWidth);
        int maxText = itemHeight / 5;
        // The requested icon height is clamped between half and all of maxIcon: for a cell of 200
        // by 150, maxIcon is 150, and a request of 100 stays 100 while a request of 40 becomes 75.
        int icon = Math.max(maxIcon / 2, Math.min(maxIcon, iconHeight));
        // The label height is what the icon leaves of the cell: 200 - 100 = 100 in the example
        // above.
        return new int[]{itemHeight, maxIcon, maxText, icon, itemHeight - icon, itemWidth};
    }
}
