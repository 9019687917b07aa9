package filelocation

import expo.modules.filesystem.FileSystemPath

// Either no path at all, or a resolved file system path.
internal sealed class FileLocation {
  object NoPath : FileLocation()
  /**
   * Not a data class, so equality is by reference, not path.
   */
  class ResolvedPath(val path: FileSystemPath) : FileLocation()
}
