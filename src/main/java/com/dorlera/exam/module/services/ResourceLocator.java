package com.dorlera.exam.module.services;

import java.io.File;

/**
 * Finds the files that content refers to by ident; the exam driver hands it to a component.
 */
public interface ResourceLocator {
    /**
     * Finds the file for an ident.
     *
     * @param ident the ident the content uses
     * @return the file
     */
    File findFile(String ident);
}
