/*
 * A green placeholder panel whose content is replaced by setResolved with one resolved component.
 * It reports that component's preferred size as its minimum, maximum and current size, so layouts
 * size the slot exactly to the component. Its valign string decides the vertical alignment it
 * reports.
 */
package com.dorlera.exam.module.core.util;

import com.dorlera.exam.module.core.content.VerticalAlignment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * 組み込み済みのコンポーネントを切り替えることで, コンポーネントのスロットを可視化する.
 */
public final class ComponentReference extends JPanel {

    /** 参照名を表す. */
    private String id;
    /** 解決済みコンポーネントを表す. */
    private Component resolved;
    /** 縦方向について, コンポーネントの配置を決める. */
    private String valign = "bottom";

    protected ComponentReference(final String id) {
        this.id = id;
        setBackground(Color.GREEN);
        // A one-by-one grid makes the single child fill the whole panel.
        setLayout(new GridLayout(1, 1));
    }

    @Override
    public float getAlignmentY() {
        // Matching against the VerticalAlignment names ignores case; middle yields 0.425, and any
        // unmatched value, including null, falls back to bottom alignment.
        if (VerticalAlignment.TOP.toString().equalsIgnoreCase(valign)) {
            return TOP_ALIGNMENT;
        } else if (VerticalAlignment.BOTTOM.toString().equalsIgnoreCase(valign)) {
            return BOTTOM_ALIGNMENT;
        } else if (VerticalAlignment.MIDDLE.toString().equalsIgnoreCase(valign)) {
            return 0.425f;
        } else {
            return BOTTOM_ALIGNMENT;
        }
    }

    public String getId() {
        return this.id;
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        // With no child, the panel's own preferred size is used; otherwise the first child's size
        // is used, so the placeholder takes the resolved component's size.
        return (getComponentCount() == 0) ? super.getPreferredSize() : getComponents()[0].getPreferredSize();
    }

    public Component getResolved() {
        return this.resolved;
    }

    @Override
    public Dimension getSize(final Dimension rv) {
        // The rv argument is ignored and the preferred size is returned, so callers always see the
        // child-driven size.
        return getPreferredSize();
    }

    public String getValign() {
        return this.valign;
    }

    public void setId(final String value) {
        this.id = value;
    }

    public void setResolved(final Component component) {
        this.resolved = component;
        // Clearing first makes the newly resolved component the first child, which
        // getPreferredSize reads; revalidate then lays the panel out again for the new size.
        removeAll();
        add(component);
        revalidate();
    }

    public void setValign(final String valign) {
        this.valign = valign;
    }
}
