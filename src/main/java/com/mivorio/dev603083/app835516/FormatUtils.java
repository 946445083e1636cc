/*
 * Turns byte counts, percentages and durations into display strings. The byte formatters take
 * their unit labels from a resource array if it loads with at least five entries, and otherwise
 * use the built-in labels. They then walk the unit sizes from largest to smallest and format with
 * the first unit that fits.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {   
   /**
    * Ordered largest first and index-aligned with UNIT_LABELS; each byte loop stops at the first
    * unit that is not bigger than the value.
    */
   static final long[] UNIT_SIZES = new long[] { 1024l * 1024l * 1024l * 1024l, 1024l * 1024l * 1024l, 1024l * 1024l,
         1024l, 1l };
   static final String[] UNIT_LABELS = new String[] { "TB", "GB", "MB", "KB", "bytes" };
   
   /**
    * Down-casts {@code value} to {@code int}, ensuring that the result is equal to the original value (no information
    * is lost and there is no integer overflow).
    *
    * @param value the long value to downcast
    * @return the result of casting {@code value} to an {@code int}
    * @throws IllegalArgumentException if {@code value} is less than {@link Integer#MIN_VALUE} or greater than
    * {@link Integer#MAX_VALUE}
    */
   public static int toIntChecked(long value) {
      if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
         throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
      }
      return (int)value;
   }
   
   public static String formatByteSize(Context context, long fileSize, String format) {
      String[] bytesUnitLabels = UNIT_LABELS;

      if (context != null) {
         Resources resources = context.getResources();
         if (resources != null) {
            try {
               String[] units = resources.getStringArray(R.array.bytesizes);

               if (units != null && units.length >= UNIT_SIZES.length) {
                  bytesUnitLabels = units;
               } else {
                  bytesUnitLabels = UNIT_LABELS;
               }
            } catch (Resources.NotFoundException e) {
               e.printStackTrace();
               bytesUnitLabels = UNIT_LABELS;
            }
         }
      }
      
      String result = "<unknown> bytes";

      // Repeats the length check so the unit loop cannot index past the end of the label array.
      if (bytesUnitLabels == null || bytesUnitLabels.length < UNIT_SIZES.length) {
         bytesUnitLabels = UNIT_LABELS;
      }

      for (int i = 0, maxIndex = UNIT_SIZES.length; i < maxIndex; i++) {
         // Example: 1536 bytes gives 1.5 against KB, which a format such as %.1f %s prints as 1.5
         // KB. Zero or negative sizes match no unit and leave the fallback text.
         double fractionalSize = fileSize / (double)UNIT_SIZES[i];
         if (fractionalSize >= 1.0) {
            result = String.format(format, fractionalSize, bytesUnitLabels[i]);
            break;
         }
      }
      return result;
   }
   
   public static String formatByteProgress(Context context, long progress, long total, String format) {
      String[] bytesUnitLabels = UNIT_LABELS;

      if (context != null) {
         Resources resources = context.getResources();
         if (resources != null) {
            try {
               String[] units = resources.getStringArray(R.array.bytesizes);

               if (units != null && units.length >= UNIT_SIZES.length) {
                  bytesUnitLabels = units;
               } else {
                  bytesUnitLabels = UNIT_LABELS;
               }
            } catch (Resources.NotFoundException e) {
               e.printStackTrace();
               bytesUnitLabels = UNIT_LABELS;
            }
         }
      }
      
      String result = "0 of <unknown> bytes";

      if (bytesUnitLabels == null || bytesUnitLabels.length < UNIT_SIZES.length) {
         bytesUnitLabels = UNIT_LABELS;
      }

      for (int i = 0, maxIndex = UNIT_SIZES.length; i < maxIndex; i++) {
         // The unit is chosen from the total alone, so progress is shown in the same unit; 512 of
         // 2048 bytes becomes 0.5 and 2.0 against KB.
         double fractionalSizeTotal = total / (double)UNIT_SIZES[i];
         if (fractionalSizeTotal >= 1.0) {
            result = String.format(format, progress / (double)UNIT_SIZES[i], fractionalSizeTotal, 
                  bytesUnitLabels[i]);
            break;
         }
      }
      return result;
   }

   public static String formatPercent(int value, int total) {
      // Dividing doubles by a zero total gives Infinity or NaN rather than an exception; 1 of 3
      // prints 33%.
      return String.format("%.0f%%", (double)value / (double)total * 100);
   }

   public static String formatDuration(int seconds) {
      // Example: 3725 seconds gives 1:02:05 and 125 gives 2:05; zero or negative input prints
      // 0:00.
      if (seconds >= 60 * 60) {
         int hrs = seconds / 3600;
         return String.format("%d:%02d:%02d", hrs, (seconds % 3600) / 60, seconds % 60);
      } else if (seconds > 0) {
         return String.format("%d:%02d", seconds / 60, seconds % 60);
      } else {
         return "0:00";
      }
   }

   // takes a duration in milliseconds
   public static String formatDurationSeconds(int duration) {
      // Integer division drops the remainder, so 1999 ms shows as 0:01.
      return formatDuration(duration / 1000);
   }
}
