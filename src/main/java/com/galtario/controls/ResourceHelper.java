/*
 * Static helpers for hashing, clamping, building bracketed descriptions, releasing several kinds
 * of resources and caching enum constants for identity checks. close dispatches on the runtime
 * type, hands executors to shutdown and unknown types to rejectUnsupported, and rethrows any
 * failure unchanged through rethrow.
 */
package com.galtario.controls;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import com.galtario.iblib.types.ContainerType;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceHelper {

  /**
   * Folds a long and an object into a running seed with multiplier 31, wrapping on overflow; seed
   * 1, value 2 and a null object give (1*31+2)*31+0 = 1023.
   */
  public static int hash(int seed, long value, Object object) {
    seed = seed * 31 + Long.hashCode(value);
    return seed * 31 + Objects.hashCode(object);
  }

  public static int clamp(long value, int min, int max) {
    if (min > max) {
      throw new IllegalArgumentException(min + " > " + max);
    } else {
      // Value 500 with bounds 0 and 255 gives 255, and -5 gives 0; the narrowing cast is exact
      // because the result lies within int bounds.
      return (int)Math.min(max, Math.max(value, min));
    }
  }

  public static String describe(Object[] values, Class<?> owner, String enumString) {
    // Names are split on semicolons and paired by position with values, which must hold at least
    // that many entries; owner Foo with a;b and {1, 2} yields Foo[a=1, b=2].
    String[] props = enumString.isEmpty() ? new String[0] : enumString.split(";");
    StringBuilder sb = new StringBuilder();
    sb.append(owner.getSimpleName()).append("[");

    for(int i = 0; i < props.length; ++i) {
      sb.append(props[i]).append("=").append(values[i]);
      if (i != props.length - 1) {
        sb.append(", ");
      }
    }

    return sb.append("]").toString();
  }

  public static void close(Object object) {
    try {
      if (object instanceof AutoCloseable) {
        ((AutoCloseable)object).close();
      } else if (object instanceof ExecutorService) {
        shutdown((ExecutorService)object);
      } else if (object instanceof TypedArray) {
        ((TypedArray)object).recycle();
      } else if (object instanceof MediaMetadataRetriever) {
        ((MediaMetadataRetriever)object).release();
      } else if (object instanceof MediaDrm) {
        ((MediaDrm)object).release();
      } else {
        rejectUnsupported(object);
      }
    } catch (Throwable thrown) {
      // Checked exceptions from close, and the IllegalArgumentException for unsupported types,
      // leave without being wrapped.
      throw rethrow(thrown);
    }
  }

  public static void shutdown(ExecutorService executorService) {
    // The common pool is left running, and an executor that has already terminated is left alone.
    if (executorService != ForkJoinPool.commonPool()) {
      boolean shutdown = executorService.isTerminated();
      if (!shutdown) {
        executorService.shutdown();
        boolean interrupted = false;

        while(!shutdown) {
          try {
            // Waits in one-day steps until termination; the first interrupt escalates to
            // shutdownNow, later ones are absorbed, and the interrupt flag is restored once
            // waiting ends.
            shutdown = executorService.awaitTermination(1L, TimeUnit.DAYS);
          } catch (InterruptedException e) {
            if (!interrupted) {
              executorService.shutdownNow();
              interrupted = true;
            }
          }
        }

        if (interrupted) {
          Thread.currentThread().interrupt();
        }

      }
    }
  }

  public static boolean sameValue(Object object, Object[] lazyInitializedValues, int index, String value) {
    // The slot is filled once with the ContainerType constant named by value, or with a fresh
    // Object when no such constant exists, so an unknown name never matches.
    if (lazyInitializedValues[index] == null) {
      Object cachedValue = null;

      try {
        cachedValue = ContainerType.valueOf(value);
      } catch (Throwable e) {
        cachedValue = null;
      }

      lazyInitializedValues[index] = cachedValue == null ? new Object() : cachedValue;
    }

    return object == lazyInitializedValues[index];
  }

  public static void rejectUnsupported(Object object) {
    throw new IllegalArgumentException();
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased and performs no check, and T is inferred as RuntimeException at the call
    // site, so the original throwable leaves unchanged.
    throw (T) thrown;
  }
}
