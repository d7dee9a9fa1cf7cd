/*
 * Joins several URL enumerations into one, walking them in array order and skipping null entries.
 * next() prefetches a single element into nextElement, so hasMoreElements may already advance the
 * underlying enumerations. nextElement hands that element out, clears the slot and records it as
 * seen.
 */
package emds.epi.impl.archivestore;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public class URLFilteredEnumeration implements Enumeration<URL>
{
  private Enumeration<URL> enums[];
  private Set<URL> alreadySeen;
  private int index;
  private URL nextElement;
  private String filePathPrefix;

  public URLFilteredEnumeration(Enumeration<URL> enums[], String filePathPrefix)
  {
    super();
    alreadySeen = new HashSet<URL>();
    index = 0;
    this.enums = enums;
    this.filePathPrefix = filePathPrefix;
  }

  private boolean next()
  {
    if (nextElement != null)
    {
      return true;
    }
    while (index < enums.length)
    {
      if (enums[index] != null && enums[index].hasMoreElements())
      {
        nextElement = enums[index].nextElement();
        // Only URLs whose file path starts with the prefix are checked against the seen set. Other
        // URLs, and all URLs when the prefix is null, pass unchanged. A URL already seen is
        // dropped, and the loop reads the next one from the same enumeration.
        if (filePathPrefix != null && nextElement.getFile().startsWith(filePathPrefix))
        {
          if (!alreadySeen.contains(nextElement))
          {
            return true;
          }
        }
        else
        {
          return true;
        }
      }
      else
      {
        index++;
      }
    }

    nextElement = null;
    return false;
  }

  public boolean hasMoreElements()
  {
    return next();
  }

  public URL nextElement()
  {
    if (!next())
    {
      throw new NoSuchElementException();
    }
    URL retValue = nextElement;
    nextElement = null;
    alreadySeen.add(retValue);
    return retValue;
  }
}
