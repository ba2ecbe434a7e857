/*
 * Declares one method, dispose, which takes and returns nothing, for types that can be disposed
 * explicitly.
 */
package com.zalnetix.SharedAlbumViewer.Utils;

public interface IDisposable {

    void dispose();
}
