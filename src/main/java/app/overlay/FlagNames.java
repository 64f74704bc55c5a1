/*
 * Holds a fixed table of short flag name strings, grouped by the bracketed index comments, so any
 * code that refers to a flag by position depends on this order.
 */
package app.overlay;

public final class FlagNames {

  /**
   * Thirty-nine entries, indexes 0 to 38, with four names in the last group; inserting or removing
   * a name shifts every later index.
   */
  public static final String[] names = {
      //[0-4]
      "asfs",
      "dsfs",
      "aftd",
      "pssft",
      "calowtts",

      //[5-9]
      "casasist",
      "ssft",
      "ssft-hb",
      "ssft-obhb",
      "ssft-file",

      //[10-14]
      "ssft-float",
      "ssft-not",
      "ssft-notquickalarm",
      "ssft-send",
      "watchedvideo",

      //[15-19]
      "obwvidanim",
      "slist",
      "uafft",
      "misAsOptions",
      "authmpi",

      //[20-24]
      "dnauthmpi",
      "gearshand",
      "apphand",
      "obaftassist",
      "tmoutAssit",

      //[25-29]
      "test0",
      "test1",
      "test2",
      "test3",
      "test4",

      //[30-34]
      "compATouch",
      "compGearsPos",
      "compNamePos",
      "compUserLeftFlow",
      "had0scInstal",

      //[35-39]
      "hadm0scInstal",
      "hadm10scInstal",
      "hadm100scInstal",
      "hadm500scInstal",
  };


}
