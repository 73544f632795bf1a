// Stand-in for the platform's VfsUtilCore (com.intellij.openapi.vfs): the core jar's copy lacks loadText,
// so this fuller copy comes first on the class path; it keeps every member of the core's copy, which the
// core's own classes call, and adds a file's text read whole.
package com.intellij.openapi.vfs;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.util.Ref;
import com.intellij.util.Processor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class VfsUtilCore {
  private static final Logger LOG = Logger.getInstance(VfsUtilCore.class);

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    if (!file.getFileSystem().equals(ancestor.getFileSystem())) return false;
    VirtualFile parent = strict ? file.getParent() : file;
    while (parent != null) {
      if (parent.equals(ancestor)) return true;
      parent = parent.getParent();
    }
    return false;
  }

  public static boolean isUnder(VirtualFile file, Set<? extends VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    for (VirtualFile parent = file; parent != null; parent = parent.getParent()) {
      if (roots.contains(parent)) return true;
    }
    return false;
  }

  public static boolean isUnderFiles(VirtualFile file, Collection<? extends VirtualFile> roots) {
    return isUnder(file, new HashSet<>(roots));
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
    return getRelativePath(file, ancestor, '/');
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!file.getFileSystem().equals(ancestor.getFileSystem())) return null;
    StringBuilder path = new StringBuilder();
    for (VirtualFile each = file; each != null; each = each.getParent()) {
      if (each.equals(ancestor)) return path.toString();
      if (path.length() > 0) path.insert(0, separator);
      path.insert(0, each.getName());
    }
    return null;
  }

  /** The path from [src] (a directory, or a file's directory) to [dst], with ".." steps up to their common ancestor. */
  public static String findRelativePath(VirtualFile src, VirtualFile dst, char separatorChar) {
    if (!src.getFileSystem().equals(dst.getFileSystem())) return null;
    if (!src.isDirectory()) src = src.getParent();
    if (src == null) return null;
    VirtualFile common = getCommonAncestor(src, dst);
    if (common == null) return null;
    StringBuilder result = new StringBuilder();
    for (VirtualFile each = src; !each.equals(common); each = each.getParent()) {
      result.append("..").append(separatorChar);
    }
    String down = getRelativePath(dst, common, separatorChar);
    return down == null ? null : result.append(down).toString();
  }

  public static VirtualFile getVirtualFileForJar(VirtualFile entryVFile) {
    if (entryVFile == null) return null;
    String path = entryVFile.getPath();
    int separator = path.indexOf("!/");
    return separator < 0 ? null : LocalFileSystem.getInstance().findFileByPath(path.substring(0, separator));
  }

  public static VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile toDir) throws IOException {
    return copyFile(requestor, file, toDir, file.getName());
  }

  public static VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile toDir, String newName) throws IOException {
    VirtualFile newChild = toDir.createChildData(requestor, newName);
    newChild.setBinaryContent(file.contentsToByteArray());
    return newChild;
  }

  public static InputStream byteStreamSkippingBOM(byte[] buf, VirtualFile file) throws IOException {
    return inputStreamSkippingBOM(new ByteArrayInputStream(buf), file);
  }

  public static InputStream inputStreamSkippingBOM(InputStream stream, VirtualFile file) throws IOException {
    PushbackInputStream in = new PushbackInputStream(stream, 4);
    byte[] head = new byte[4];
    int read = Math.max(in.readNBytes(head, 0, 4), 0);
    byte[] start = java.util.Arrays.copyOf(head, read);
    int bom = CharsetToolkit.hasUTF32BEBom(start) || CharsetToolkit.hasUTF32LEBom(start) ? 4
      : CharsetToolkit.hasUTF8Bom(start) ? 3
      : CharsetToolkit.hasUTF16LEBom(start) || CharsetToolkit.hasUTF16BEBom(start) ? 2 : 0;
    if (read > bom) in.unread(head, bom, read - bom);
    return in;
  }

  public static OutputStream outputStreamAddingBOM(OutputStream stream, VirtualFile file) throws IOException {
    byte[] bom = file.getBOM();
    if (bom != null) stream.write(bom);
    return stream;
  }

  public static boolean iterateChildrenRecursively(VirtualFile root, VirtualFileFilter filter, ContentIterator iterator) {
    return iterateChildrenRecursively(root, filter, iterator, new VirtualFileVisitor.Option[0]);
  }

  public static boolean iterateChildrenRecursively(
    VirtualFile root, VirtualFileFilter filter, ContentIterator iterator, VirtualFileVisitor.Option... options) {
    VirtualFileVisitor.Result result = visitChildrenRecursively(root, new VirtualFileVisitor<Void>(options) {
      @Override
      public Result visitFileEx(VirtualFile file) {
        if (filter != null && !filter.accept(file)) return SKIP_CHILDREN;
        return iterator.processFile(file) ? CONTINUE : skipTo(root);
      }
    });
    return !Objects.equals(result.skipToParent, root);
  }

  /** Visits [file] and, depth first, its children as the visitor's options and answers allow. */
  public static VirtualFileVisitor.Result visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<?> visitor)
    throws VirtualFileVisitor.VisitorException {
    boolean pushed = false;
    try {
      boolean visited = visitor.allowVisitFile(file);
      if (visited) {
        VirtualFileVisitor.Result result = visitor.visitFileEx(file);
        if (result.skipChildren) return result;
      }
      Iterable<VirtualFile> children = null;
      try {
        if (file.isValid() && visitor.allowVisitChildren(file) && !visitor.depthLimitReached()) {
          children = visitor.getChildrenIterable(file);
          if (children == null) children = java.util.Arrays.asList(file.getChildren());
        }
      }
      catch (InvalidVirtualFileAccessException e) {
        LOG.info("Ignoring: " + e.getMessage());
      }
      if (children != null) {
        visitor.saveValue();
        pushed = true;
        for (VirtualFile child : children) {
          VirtualFileVisitor.Result result = visitChildrenRecursively(child, visitor);
          if (result.skipToParent != null && !result.skipToParent.equals(child)) return result;
        }
      }
      if (visited) visitor.afterChildrenVisited(file);
      return VirtualFileVisitor.CONTINUE;
    }
    finally {
      visitor.restoreValue(pushed);
    }
  }

  public static byte[] loadNBytes(VirtualFile file, int maxLength) throws IOException {
    try (InputStream stream = file.getInputStream()) {
      return stream.readNBytes(maxLength);
    }
  }

  /** The file's whole text, in its charset, with line separators made "\n". */
  public static String loadText(VirtualFile file) throws IOException {
    // This goes through LoadTextUtil, so line separators become "\n". The platform's
    // VfsUtilCore.loadText decodes the file's bytes with its charset and leaves line separators as
    // they are.
    return LoadTextUtil.loadText(file).toString();
  }

  public static VirtualFile[] toVirtualFileArray(Collection<? extends VirtualFile> files) {
    return files.isEmpty() ? VirtualFile.EMPTY_ARRAY : files.toArray(VirtualFile.EMPTY_ARRAY);
  }

  public static File virtualToIoFile(VirtualFile file) {
    return new File(file.getPath().replace('/', File.separatorChar));
  }

  public static boolean processFilesRecursively(VirtualFile root, Processor<? super VirtualFile> processor) {
    Ref<Boolean> result = Ref.create(true);
    visitChildrenRecursively(root, new VirtualFileVisitor<Void>() {
      @Override
      public Result visitFileEx(VirtualFile file) {
        if (processor.process(file)) return CONTINUE;
        result.set(false);
        return skipTo(root);
      }
    });
    return result.get();
  }

  public static VirtualFile getCommonAncestor(VirtualFile file1, VirtualFile file2) {
    if (!file1.getFileSystem().equals(file2.getFileSystem())) return null;
    int depth1 = depth(file1);
    int depth2 = depth(file2);
    while (depth1 > depth2) { file1 = file1.getParent(); depth1--; }
    while (depth2 > depth1) { file2 = file2.getParent(); depth2--; }
    while (file1 != null && !file1.equals(file2)) {
      file1 = file1.getParent();
      file2 = file2.getParent();
    }
    return file1;
  }

  private static int depth(VirtualFile file) {
    int depth = 0;
    for (VirtualFile parent = file.getParent(); parent != null; parent = parent.getParent()) depth++;
    return depth;
  }

  public static boolean pathEqualsTo(VirtualFile file, String path) {
    String independent = path.replace('\\', '/');
    while (independent.length() > 1 && independent.endsWith("/")) independent = independent.substring(0, independent.length() - 1);
    return file.getPath().equals(independent);
  }

  public static VirtualFile getRootFile(VirtualFile file) {
    while (file.getParent() != null) file = file.getParent();
    return file;
  }

  public static VirtualFileSet createCompactVirtualFileSet() {
    return VirtualFileSetFactory.getInstance().createCompactVirtualFileSet();
  }

  public static VirtualFileSet createCompactVirtualFileSet(Collection<? extends VirtualFile> files) {
    return VirtualFileSetFactory.getInstance().createCompactVirtualFileSet(files);
  }
}
