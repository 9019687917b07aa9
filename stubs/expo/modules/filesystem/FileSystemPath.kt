// Stand-in for expo-file-system's FileSystemPath: only the type is used here.
package expo.modules.filesystem

abstract class FileSystemPath
