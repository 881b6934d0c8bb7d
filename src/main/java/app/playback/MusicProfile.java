/*
 * Keeps a persistent listening profile: time-decayed scores per track and per artist key, a
 * display spelling per artist key, and a set of disliked track ids, stored as JSON in
 * music_profile.json with a music_profile.json.bak copy. The constructor loads the main file and
 * tries the backup only when that load fails. recordFeedback turns an action code into a score
 * change for the track and its artists, updates the dislikes, bumps version and saves at once.
 * topArtistNames reads the same maps. Static helpers normalize text, score tracks for a mood,
 * match keyword tokens and interleave lists.
 */
package app.playback;

import com.zalveria.source.MusicModels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MusicProfile {
   /**
    * Splits a multi-artist string on slashes, ASCII, full-width and ideographic commas,
    * semicolons, ampersands and the multiplication sign. It also splits on the words feat, ft,
    * featuring or with when they stand between spaces, ignoring case and consuming surrounding
    * whitespace, so "A feat. B / C" splits into A, B and C.
    */
   public static final Pattern ARTIST_SEPARATOR = Pattern.compile(
      "(?i)\\s*(?:/|、|,|，|;|&|；|×|\\s+(?:feat\\.?|ft\\.?|featuring|with)\\s+)\\s*"
   );
   /**
    * Matches runs of punctuation and whitespace, which normalize deletes.
    */
   public static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\p{Punct}\\p{IsPunctuation}\\s]+");
   public static final String[] MORNING_KEYWORDS = new String[]{
      "晨", "早安", "清晨", "元气", "唤醒", "通勤", "阳光", "清新", "轻快", "morning", "sunny", "wake"
   };
   public static final String[] AFTERNOON_KEYWORDS = new String[]{
      "午后", "下午", "咖啡", "专注", "工作", "学习", "轻音乐", "民谣", "流行", "chill", "study", "focus", "coffee"
   };
   public static final String[] EVENING_KEYWORDS = new String[]{
      "傍晚", "晚风", "下班", "日落", "温柔", "治愈", "华语", "经典", "acg", "ost", "原声", "sunset", "relax", "evening"
   };
   public static final String[] NIGHT_KEYWORDS = new String[]{
      "夜", "深夜", "晚安", "助眠", "失眠", "星", "寂静", "钢琴", "纯音乐", "氛围", "night", "sleep", "midnight", "lullaby"
   };
   /**
    * The profile JSON; save writes it through a .tmp sibling in the same directory.
    */
   public final File profileFile;
   /**
    * Holds the previous profile content, which save copies in before each replace; it is read only
    * when the main file fails to load.
    */
   public final File backupFile;
   public final LongSupplier clock;
   /**
    * Track id to DecayedScore, filled by loadFile and recordFeedback and written by save.
    */
   public final LinkedHashMap tracks;
   /**
    * Artist key, as produced by TrackKey.toArtistKeys, to DecayedScore; each feedback adds 0.6
    * times the track delta here.
    */
   public final LinkedHashMap artists;
   /**
    * Artist key to the spelling last seen for a single artist, shown by topArtistNames in place of
    * the key.
    */
   public final HashMap artistDisplay;
   /**
    * Track ids added by action 8 and removed by action 1.
    */
   public final HashSet disliked;
   /**
    * Incremented once per recorded feedback, before the save.
    */
   public final AtomicLong version;

   public MusicProfile(File dir) {
      // Kind 1 returns System.currentTimeMillis(), so scores are timestamped in epoch
      // milliseconds.
      LongSupplier timeSource = new TimeSupplier(1);
      this.tracks = new LinkedHashMap<>();
      this.artists = new LinkedHashMap<>();
      this.artistDisplay = new HashMap<>();
      this.disliked = new HashSet<>();
      this.version = new AtomicLong(0L);
      this.profileFile = new File(dir, "music_profile.json");
      this.backupFile = new File(dir, "music_profile.json.bak");
      this.clock = timeSource;
      // loadFile returns false for a missing or unparsable file, and only then is the backup
      // tried; if both fail the maps stay empty.
      if (!this.loadFile(this.profileFile)) {
         this.loadFile(this.backupFile);
      }
   }

   /**
    * Null becomes an empty string; otherwise punctuation and whitespace are removed and the rest
    * is lowercased with Locale.ROOT, so "Hello, World!" gives "helloworld".
    */
   public static String normalize(String raw) {
      return raw == null ? "" : PUNCTUATION_PATTERN.matcher(raw).replaceAll("").toLowerCase(Locale.ROOT);
   }

   /**
    * Uses plain case-sensitive substring checks, so callers lowercase the haystack first; no
    * needles gives false.
    */
   public static boolean containsAny(String haystack, String... needles) {
      for (String needle : needles) {
         if (haystack.contains(needle)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Builds [trimmed lowercase text, normalized text] pairs from at most the first six items,
    * skipping nulls and items that normalize to nothing; " Blue Sky " becomes ["blue sky",
    * "bluesky"]. A null or empty list gives an immutable empty list.
    */
   public static List<String[]> extractKeywords(List<String> raw) {
      if (raw != null && !raw.isEmpty()) {
         ArrayList keywords = new ArrayList();
         int count = Math.min(6, raw.size());
         for (int index = 0; index < count; index++) {
            String item = raw.get(index);
            if (item != null) {
               String lowered = item.trim().toLowerCase(Locale.ROOT);
               String normalized = normalize(lowered);
               // Skip single ASCII characters; a single CJK character is still meaningful.
               if (!normalized.isEmpty() && (normalized.length() != 1 || normalized.charAt(0) >= 128)) {
                  String[] pair = new String[]{lowered, normalized};
                  keywords.add(pair);
               }
            }
         }
         return keywords;
      } else {
         return Collections.<String[]>emptyList();
      }
   }

   /**
    * Merges columns round-robin: row 0 of every column, then row 1, and so on, stopping after a
    * row adds nothing. Columns [a, b, c] and [x] give a, x, b, c; no columns give an empty list.
    */
   public static ArrayList interleave(ArrayList columns) {
      ArrayList result = new ArrayList();
      int row = 0;

      boolean added;
      do {
         added = false;

         for (List column : (ArrayList<List>) columns) {
            if (row < column.size()) {
               result.add(column.get(row));
               added = true;
            }
         }

         row++;
      } while (added);

      return result;
   }

   /**
    * Trims and lowercases the label, then maps English or Chinese mood names to the English keys
    * trackScore switches on; null, blank or unknown labels become "default".
    */
   public static String normalizeMood(String mood) {
      if (mood != null && !mood.trim().isEmpty()) {
         switch (mood.trim().toLowerCase(Locale.ROOT)) {
            case "heart":
            case "心动":
               return "heart";
            case "nostalgia":
            case "怀旧":
               return "nostalgia";
            case "sleep":
            case "助眠":
               return "sleep";
            case "focus":
            case "专注":
               return "focus";
            case "workout":
            case "运动":
               return "workout";
            default:
               return "default";
         }
      } else {
         return "default";
      }
   }

   /**
    * Returns the first key TrackKey.toArtistKeys yields, or an empty string when it yields none.
    */
   public static String firstToken(String artist) {
      List<String> keys = TrackKey.toArtistKeys(artist);
      return keys.isEmpty() ? "" : keys.get(0);
   }

   // Halves the score for every 14 days since it was last updated.
   public static double decayedScore(MusicProfile.DecayedScore entry, long now) {
      if (entry == null) {
         return 0.0;
      } else {
         // Elapsed time is clamped at zero, so a future timestamp never raises the score. Example:
         // a score of 10 set 7 days ago gives 10 × 0.5^0.5 ≈ 7.07.
         double elapsed = (double)Math.max(0L, now - entry.timestamp);
         return Math.pow(0.5, elapsed / 1.2096E9) * entry.score;
      }
   }

   /**
    * Reads each key's object as a DecayedScore from its "s" score and "t" timestamp, defaulting
    * both to zero. Non-object values are skipped and a null object adds nothing. The map is not
    * cleared here, so loadFile clears it first.
    */
   public static void readScores(JSONObject object, Map<String, MusicProfile.DecayedScore> map) {
      if (object != null) {
         Iterator keys = object.keys();

         while (keys.hasNext()) {
            String key = (String)keys.next();
            JSONObject item = object.optJSONObject(key);
            if (item != null) {
               MusicProfile.DecayedScore score = new MusicProfile.DecayedScore(item.optDouble("s", 0.0), item.optLong("t", 0L));
               map.put(key, score);
            }
         }
      }
   }

   /**
    * Tries a plain rename first; if that fails, it deletes an existing target and renames again,
    * throwing IOException with a code when either step fails.
    */
   public static void replaceFile(File source, File target) throws IOException {
      if (!source.renameTo(target)) {
         if (target.exists() && !target.delete()) {
            throw new IOException("REPLACE_DELETE_FAILED");
         } else if (!source.renameTo(target)) {
            throw new IOException("REPLACE_RENAME_FAILED");
         }
      }
   }

   /**
    * Scores a track for a normalized mood from its version tag, favorite status, last play time
    * and keywords in its lowercased title, album and artist text. An unknown mood scores like
    * "default": 2 for an ORIGINAL version, else 0. Example for "sleep": an INSTRUMENTAL track
    * whose title contains "钢琴" scores 8 + 6 = 14, while a REMIX with no keyword scores -10.
    */
   public static double trackScore(
      MusicModels.CanonicalTrack track, String mood, Set<String> favorites, Map<String, Long> lastPlayed, long now
   ) {
      String text = (track.title + " " + track.album + " " + track.artist).toLowerCase(Locale.ROOT);
      boolean favorite;
      if (favorites != null && favorites.contains(track.canonicalId)) {
         favorite = true;
      } else {
         favorite = false;
      }

      double score = 0.0;
      int moodIndex;
      switch (mood) {
         case "heart":
            moodIndex = 0;
            break;
         case "nostalgia":
            moodIndex = 1;
            break;
         case "sleep":
            moodIndex = 2;
            break;
         case "focus":
            moodIndex = 3;
            break;
         case "workout":
            moodIndex = 4;
            break;
         case "default":
            moodIndex = 5;
            break;
         default:
            moodIndex = -1;
      }

      // Each branch sets a base value from the version tag or favorite flag and then adds bonuses
      // on top.
      switch (moodIndex) {
         case 0:
            if (favorite) {
               score = 12.0;
            } else {
               score = 0.0;
            }
            break;
         case 1:
            Long played;
            // A track with no recorded play gets no base score, only the favorite and keyword
            // bonuses. Example: played 10 days ago and a favorite gives 8 + 4 = 12.
            if (lastPlayed != null) {
               played = lastPlayed.get(track.canonicalId);
            } else {
               played = null;
            }
            // Not played for more than a week.
            if (played != null && now - played > 604800000L) {
               score = 8.0;
            }
            if (favorite) {
               score += 4.0;
            }
            if (text.contains("经典") || text.contains("叶惠美") || text.contains("萧邦")) {
               score += 5.0;
            }
            break;
         case 2:
            if (track.versionTag == MusicModels.VersionTag.ACOUSTIC || track.versionTag == MusicModels.VersionTag.INSTRUMENTAL) {
               score = 8.0;
            }
            if (track.versionTag == MusicModels.VersionTag.DJ || track.versionTag == MusicModels.VersionTag.REMIX) {
               score -= 10.0;
            }
            if (containsAny(text, "夜", "眠", "星", "雪", "钢琴", "弦乐", "winter", "nocturne", "frost")) {
               score += 6.0;
            }
            break;
         case 3:
            if (track.versionTag == MusicModels.VersionTag.INSTRUMENTAL || track.versionTag == MusicModels.VersionTag.ACOUSTIC) {
               score = 9.0;
            }
            if (containsAny(text, "纯音乐", "钢琴", "协奏", "轻音乐", "ensemble", "acoustic")) {
               score += 6.0;
            }
            break;
         case 4:
            if (track.versionTag == MusicModels.VersionTag.DJ
               || track.versionTag == MusicModels.VersionTag.REMIX
               || track.versionTag == MusicModels.VersionTag.LIVE) {
               score = 8.0;
            }
            if (containsAny(text, "电音", "重混", "舞", "摇滚", "现场")) {
               score += 5.0;
            }
            break;
         default:
            if (track.versionTag == MusicModels.VersionTag.ORIGINAL) {
               score = 2.0;
            } else {
               score = 0.0;
            }
      }

      return score;
   }

   /**
    * Example with rankWeight 10, matchWeight 2, capacity 3 and four tokens where only indexes 1, 2
    * and 3 match: the first match gives 10 / 1.25 = 8, and the extras give 2 and then min(3, 4) =
    * 3, for a total of 11. text is checked against each token's first form and other against its
    * normalized form, the pairs extractKeywords builds.
    */
   public static double matchScore(String text, String other, List<String[]> tokens, double rankWeight, double matchWeight, double capacity) {
      if (tokens.isEmpty()) {
         return 0.0;
      } else {
         double firstMatch = 0.0;
         double extraMatches = 0.0;
         boolean matched = false;

         // The first matching token scores by its rank; later matches add up to the capacity.
         for (int index = 0; index < tokens.size(); index++) {
            String[] token = tokens.get(index);
            if (text.contains(token[0]) || other.contains(token[1])) {
               if (!matched) {
                  matched = true;
                  firstMatch += rankWeight / ((double)index * 0.25 + 1.0);
               } else if (extraMatches < capacity) {
                  extraMatches = Math.min(capacity, extraMatches + matchWeight);
               }
            }
         }

         return firstMatch + extraMatches;
      }
   }

   /**
    * Writes each score as an object with "s" and "t", the shape readScores reads back; org.json
    * rejects a non-finite score with JSONException.
    */
   public static JSONObject scoresToJson(LinkedHashMap<String, MusicProfile.DecayedScore> map) throws JSONException {
      JSONObject result = new JSONObject();

      for (Map.Entry<String, MusicProfile.DecayedScore> entry : map.entrySet()) {
         result.put(
            entry.getKey(),
            new JSONObject()
               .put("s", entry.getValue().score)
               .put("t", entry.getValue().timestamp)
         );
      }

      return result;
   }

   /**
    * The maps are cleared only after the file has been read and parsed, so a missing or unparsable
    * file leaves the current content as it was. Blank display names and blank disliked ids are
    * dropped, and any exception turns into false.
    */
   public final boolean loadFile(File source) {
      HashSet disliked = this.disliked;
      HashMap artistDisplay = this.artistDisplay;
      LinkedHashMap artists = this.artists;
      LinkedHashMap tracks = this.tracks;
      if (!source.isFile()) {
         return false;
      } else {
         try {
            String content = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(content);
            tracks.clear();
            artists.clear();
            artistDisplay.clear();
            disliked.clear();
            readScores(root.optJSONObject("tracks"), tracks);
            readScores(root.optJSONObject("artists"), artists);
            JSONObject display = root.optJSONObject("artistDisplay");
            if (display != null) {
               Iterator keys = display.keys();

               while (keys.hasNext()) {
                  String key = (String)keys.next();
                  String name = display.optString(key, "").trim();
                  if (!name.isEmpty()) {
                     artistDisplay.put(key, name);
                  }
               }
            }

            JSONArray dislikedArray = root.optJSONArray("disliked");
            if (dislikedArray != null) {
               for (int index = 0; index < dislikedArray.length(); index++) {
                  String id = dislikedArray.optString(index, "").trim();
                  if (!id.isEmpty()) {
                     disliked.add(id);
                  }
               }
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Never throws, because each step catches its own failure. It writes the new JSON to a .tmp
    * file and syncs it, copies the current profile to the backup, then renames the .tmp file over
    * the profile. A failure before the final rename returns early and leaves the profile file as
    * it was.
    */
   public final void save() {
      File profile = this.profileFile;

      File parent;
      File tempFile;
      try {
         parent = profile.getParentFile();
         if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
         }

         JSONObject root = new JSONObject();
         root.put("version", 1);
         root.put("tracks", scoresToJson(this.tracks));
         root.put("artists", scoresToJson(this.artists));
         root.put("artistDisplay", new JSONObject(this.artistDisplay));
         root.put("disliked", new JSONArray(this.disliked));
         // Placing the temp file beside the profile keeps the later rename within one directory.
         tempFile = new File(parent, profile.getName() + ".tmp");

         try (FileOutputStream out = new FileOutputStream(tempFile)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
         }
      } catch (Exception e) {
         return;
      }

      // Copy the current profile to the backup before it gets replaced.
      if (profile.isFile()) {
         try {
            byte[] previous = Files.readAllBytes(profile.toPath());
            // The backup goes through its own .tmp file and a rename, so the copy is fully written
            // and synced before it replaces the backup.
            File backupTemp = new File(parent, this.backupFile.getName() + ".tmp");

            try (FileOutputStream out = new FileOutputStream(backupTemp)) {
               out.write(previous);
               out.flush();
               out.getFD().sync();
            }

            replaceFile(backupTemp, this.backupFile);
         } catch (Exception e) {
            // If the backup cannot be refreshed, the new profile is not installed and its .tmp
            // file stays behind.
            return;
         }
      }

      try {
         // A failed final rename is ignored, so callers get no signal that the save did not
         // complete.
         replaceFile(tempFile, profile);
      } catch (Exception e) {
      }
   }

   /**
    * Action codes map to deltas: 1 → +5, 2 → -5, 3 → +4, 4 and 5 → +3, 6 → +1, 7 → -2, 8 → -4, and
    * any other code → 0. Each call stores the decayed current score plus the delta with a fresh
    * timestamp, so decay is folded in at every update. Example: a track at 10 set 14 days ago gets
    * action 1 and becomes 5 + 5 = 10, and each of its artist keys gets 0.6 × 5 = 3 more.
    */
   public final synchronized void recordFeedback(String id, String artist, int action) {
      if (action != 0 && id != null && !id.isEmpty()) {
         long now = this.clock.getAsLong();
         if (action == 0) {
            throw null;
         }
         double delta;
         switch (action - 1) {
            case 0:
               delta = 5.0;
               break;
            case 1:
               delta = -5.0;
               break;
            case 2:
               delta = 4.0;
               break;
            case 3:
            case 4:
               delta = 3.0;
               break;
            case 5:
               delta = 1.0;
               break;
            case 6:
               delta = -2.0;
               break;
            case 7:
               delta = -4.0;
               break;
            default:
               delta = 0.0;
               break;
         }

         LinkedHashMap tracks = this.tracks;
         double current = decayedScore((MusicProfile.DecayedScore)tracks.get(id), now);
         tracks.put(id, new MusicProfile.DecayedScore(current + delta, now));
         if (artist != null && !artist.trim().isEmpty()) {
            for (String key : TrackKey.toArtistKeys(artist)) {
               LinkedHashMap artists = this.artists;
               double artistScore = decayedScore((MusicProfile.DecayedScore)artists.get(key), now);
               artists.put(key, new MusicProfile.DecayedScore(artistScore + 0.6 * delta, now));
            }

            // Remember how each single artist is spelled for display.
            String[] parts = ARTIST_SEPARATOR.split(artist);
            for (String part : parts) {
               String name = part.trim();
               if (!name.isEmpty()) {
                  List<String> keys = TrackKey.toArtistKeys(name);
                  // Only a part that yields exactly one artist key gets a display name; a part
                  // that still maps to several keys is not stored.
                  if (keys.size() == 1) {
                     this.artistDisplay.put(keys.get(0), name);
                  }
               }
            }
         }

         // Action 8 adds the id to the dislikes and action 1 removes it; other actions leave the
         // set unchanged.
         if (action == 8) {
            this.disliked.add(id);
         } else if (action == 1) {
            this.disliked.remove(id);
         }

         // save runs while this object's lock is held, so its file I/O delays the other
         // synchronized calls.
         this.version.incrementAndGet();
         this.save();
      }
   }

   /**
    * Decays every artist score to now, keeps only positive ones, sorts the pairs and collects up
    * to limit display names, using the raw key when no spelling is stored. Names that are equal
    * ignoring case are kept once. A limit of zero or less, no artists, or no positive score gives
    * an immutable empty list.
    */
   public final synchronized List<String> topArtistNames(int limit) {
      List emptyResult = Collections.<String>emptyList();
      if (limit > 0 && !this.artists.isEmpty()) {
         long now = this.clock.getAsLong();
         ArrayList scored = new ArrayList();

         for (Map.Entry entry : (Set<Map.Entry>) this.artists.entrySet()) {
            double score = decayedScore((MusicProfile.DecayedScore)entry.getValue(), now);
            if (score > 0.0) {
               scored.add(new AbstractMap.SimpleEntry((String)entry.getKey(), Double.valueOf(score)));
            }
         }

         if (scored.isEmpty()) {
            return emptyResult;
         } else {
            scored.sort(new androidx.media3.datasource.cache.a_2(7));
            ArrayList names = new ArrayList(Math.min(limit, scored.size()));
            HashSet seen = new HashSet();

            for (Map.Entry entry : (ArrayList<Map.Entry>) scored) {
               if (names.size() >= limit) {
                  break;
               }

               String key = (String)entry.getKey();
               String display = (String)this.artistDisplay.getOrDefault(key, key);
               if (display != null && !display.trim().isEmpty() && seen.add(display.toLowerCase(Locale.ROOT))) {
                  names.add(display);
               }
            }

            return Collections.unmodifiableList(names);
         }
      } else {
         return emptyResult;
      }
   }

   /**
    * A raw score and the epoch-millisecond time it was set. decayedScore turns it into the value
    * at a later time, and recordFeedback replaces it rather than changing it.
    */
   public static final class DecayedScore {
      public final double score;
      public final long timestamp;

      public DecayedScore(double score, long timestamp) {
         this.score = score;
         this.timestamp = timestamp;
      }
   }

   /**
    * Pairs a weight with a value; the constructor casts any Object to T unchecked, so a wrong type
    * surfaces only where the value is used.
    */
   public static final class WeightedValue<T> {
      public final double weight;
      public final T value;

      public WeightedValue(double weight, Object value) {
         this.weight = weight;
         this.value = (T)value;
      }
   }
}
