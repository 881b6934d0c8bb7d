/*
 * Callable that runs one repository fetch against a single MusicSource, packing query, filter and
 * limit into a request object before calling fetchFromSource.
 */
package app.playback;

import com.zalveria.source.MusicSource;

import java.util.concurrent.Callable;

public final class SourceLoadTask implements Callable {
   public final MusicRepository service;
   public final MusicSource source;
   public final String query;
   public final String filter;
   public final int limit;

   public SourceLoadTask(MusicRepository service, MusicSource source, String query, String filter, int limit) {
      this.service = service;
      this.source = source;
      this.query = query;
      this.filter = filter;
      this.limit = limit;
   }

   @Override
   public final Object call() {
      MusicRepository repository = this.service;
      // getClass() throws NullPointerException here when no repository was given, before the
      // request is built.
      repository.getClass();
      androidx.media3.common.u_2 request = new androidx.media3.common.u_2(this.query, this.filter, this.limit, 2);
      return repository.fetchFromSource(this.source, request);
   }
}
