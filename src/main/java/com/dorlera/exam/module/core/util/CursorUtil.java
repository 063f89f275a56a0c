/*
 * Builds three custom drag cursors once, at class load, from PNG images found beside this class.
 * Each cursor has hot spot (8, 9) and its own accessible name. Both drop-state cursors use the
 * same image.
 */
package com.dorlera.exam.module.core.util;

import com.dorlera.util.Validator;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * カーソル管理機能を提供する.
 */
public final class CursorUtil {

    /** ドロップを許可するカーソルを取得する. */
    public static final Cursor CURSOR_DROP_ALLOWED = defineCursor("grabbed.png", new Point(8, 9), "Cursor Drop Allowed");
    /** ドロップを許可しないカーソルを取得する. */
    public static final Cursor CURSOR_DROP_NOT_ALLOWED = defineCursor("grabbed.png", new Point(8, 9), "Cursor Drop Not Allowed");
    /** キャプチャカーソルを取得する. */
    public static final Cursor CURSOR_GRABBER = defineCursor("grabber.png", new Point(8, 9), "Cursor Grabber");

    private CursorUtil() { }

    /**
     * 指定の条件で, {@link Cursor}を生成する.
     *
     * @param name カーソルの画像名を表す
     * @param hotSpot ホットスポットを表す
     * @param accessibleName カーソルの説明を表す
     * @return カーソル
     */
    private static Cursor defineCursor(final String name, final Point hotSpot, final String accessibleName) {
        Validator.notNull("name", name);
        Validator.notNull("hotspot", hotSpot);
        Validator.notNull("accessibleName", accessibleName);

        // A missing image makes getImage throw, and because the cursors are built in static
        // initializers, the failure surfaces as an ExceptionInInitializerError on first use of the
        // class.
        final Image cursorImage = CursorUtil.getImage(name);

        return Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, hotSpot, accessibleName);
    }

    /**
     * 指定の名前の画像リソースから, 画像を取得する.
     *
     * @param name 画像の名前を表す
     * @return 画像; 指定の名前に該当する画像のリソースが見つからない場合, 例外をスロー
     * @exception RuntimeException 指定の名前に該当する画像のリソースが見つからない場合
     */
    private static Image getImage(final String name) {
        Validator.notNull("name", name);

        // Without a leading slash, the path resolves relative to this class's package, so the
        // images live in a resources subfolder beside it.
        final URL imageURL = CursorUtil.class.getResource("resources/" + name);
        if (null == imageURL) {
            throw new RuntimeException(String.format("Unable to locate image resource '%s'.", name));
        }
        final ImageIcon icon = new ImageIcon(imageURL);

        return icon.getImage();
    }
}
