/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package kr.ralvono.rider;

import androidx.core.content.FileProvider;

public final class RiderFileProvider extends FileProvider {
}
