package app.stitch;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Keeps package names in a sorted TreeSet, dropping names that an existing entry already prefixes.
 */
public final class PackagePrefixSet
{
  final TreeSet<String> packageNames =
      new TreeSet<String>();
      
  // Creates a prefix-based set seeded with the application's package name,
  // the package names of its activities and a list of other names.
  //
  public PackagePrefixSet(Context c, ArrayList<String> extendedList)
  {
    collectPackageNames(c, extendedList);
  }

  // Collects the application's package name, the package names of its
  // activities and the extended list, keeping prefixes in the set.
  //
  private void collectPackageNames(Context c, ArrayList<String> extendedList)
  {
    // Rebuilds the set from scratch on each call.
    packageNames.clear();
    
    HashSet<String> collected =
        new HashSet<String>();
    // extendedList and the context may each be null. With both null, the set ends empty.
    if (extendedList != null)
      collected.addAll(extendedList);
    
    String basePackageName = null;
    
    if (c != null)
    {
      try
      {
        basePackageName = c.getApplicationContext().getPackageName();
        // Added before getPackageInfo, so it stays even if the lookup fails.
        packageNames.add(basePackageName);
        
        PackageManager pm =
          c.getApplicationContext().getPackageManager();
        PackageInfo info = pm.getPackageInfo(basePackageName,
            PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
            | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        
        ActivityInfo[] activityList = info.activities;
        
        if (activityList != null)
        {
          for (ActivityInfo ai : activityList)
            collected.add(ai.packageName);
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
        BackStackRecord.backStackOp.report();
      }
    }
      
    // Example: with {"a.b"} in the set, other "a" removes "a.b" and adds "a". A later "a.b.c" is
    // then covered and skipped.
    for (String other : collected)
    {
      boolean test = true;
      
      // test other against the items of the set,
      // accept it unless an existing prefix covers it.
      
      // A copy is walked, so removals from the TreeSet don't disturb the iteration.
      for (String prefix : new ArrayList<String>(packageNames))
      {
        if (other.startsWith(prefix))
          test = false;
        else
        {
          if (prefix.startsWith(other))
            // the longer entry is replaced by the shorter name.
            packageNames.remove(prefix);
        }
      }
      
      if (test)
        packageNames.add(other);
    }    
  }
}
