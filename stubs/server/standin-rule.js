// Stand-in source rule (the script of the pool's one rule, run by the app's Rhino engine): it stands in for an
// online source's rule and maps the stand-in music API of StandIn.java to the app's source methods.
var PAGE = 10, LIST_PAGE = 2;
function call(path, q) {
  var s = [];
  for (var k in q) if (q[k] !== undefined && q[k] !== null) s.push(k + '=' + encodeURIComponent(q[k]));
  return JSON.parse(xx.get(env.baseUrl + '/api/' + path + (s.length ? '?' + s.join('&') : ''), {Accept: 'application/json'}).body);
}
function track(t) {
  return {id: t.id, title: t.name, artist: t.artist.name, artistId: t.artist.id, album: t.album.name, albumId: t.album.id,
    durationMs: t.duration * 1000, coverUrl: t.cover, qualities: t.qualities, isPreviewOnly: false, confidence: 1};
}
function tracks(a) { return (a || []).map(track); }
function playlist(p) {
  return {id: p.id, title: p.name, creator: p.creator, coverUrl: p.cover, description: p.description,
    playCount: p.playCount, trackCount: p.songCount, tags: p.tags};
}
function album(a) {
  return {id: a.id, title: a.name, artist: a.artist.name, artistId: a.artist.id, coverUrl: a.cover,
    releaseDate: a.publishDate, description: a.description, trackCount: a.songCount};
}
function artist(a) {
  return {id: a.id, name: a.name, alias: a.alias, avatar: a.avatar, bio: a.bio, trackCount: a.songCount, albumCount: a.albumCount};
}
function chart(c) {
  return {id: c.id, name: c.name, title: c.name, subtitle: c.description, description: c.description, coverUrl: c.cover,
    updateFrequency: c.frequency, updateTime: c.updateTime, updatedAtLabel: c.updatedAt, trackCount: c.songCount, previewTracks: c.top};
}
function withList(o, key, list) { o[key] = list; return o; }
var source = {
  search: function (kw, type, page) {
    var map = {playlist: playlist, artist: artist, album: album}[type] || track;
    return call('search', {q: kw, type: type || 'song', page: page || 1, size: PAGE}).items.map(map);
  },
  playUrl: function (id, quality) {
    var r = call('play', {id: id, quality: quality});
    return {url: r.url, quality: r.quality, format: r.format, bitrateKbps: r.bitrate, durationSec: r.duration, isPreview: false,
      headers: {}, expiresInSec: r.expires, expiresAt: Date.now() + r.expires * 1000};
  },
  lyric: function (id) {
    var lrc = call('lyric', {id: id}).lrc;
    return {trackId: id, rawLrc: lrc, rawTlyric: '', rawRomalrc: '', rawYrc: '', offsetMs: 0,
      synced: lrc, plain: lrc.replace(/\[[^\]]*\]/g, '').trim(), translation: ''};
  },
  charts: function () {
    var key = 'charts:' + new Date().toISOString().slice(0, 10), text = xx.cacheGet(key);
    if (text === null) { text = JSON.stringify(call('charts', {})); xx.cacheSet(key, text); }
    return JSON.parse(text).items.map(chart);
  },
  chartDetail: function (id) { var c = call('chart', {id: id}); return withList(chart(c), 'tracks', tracks(c.songs)); },
  playlists: function (category, page) {
    return call('playlists', {cat: category || '', page: page || 1, size: LIST_PAGE}).items.map(playlist);
  },
  playlistDetail: function (id) { var p = call('playlist', {id: id}); return withList(playlist(p), 'tracks', tracks(p.songs)); },
  artistDetail: function (id) {
    var a = call('artist', {id: id});
    return withList(withList(artist(a), 'hotTracks', tracks(a.hotSongs)), 'albums', a.albums.map(album));
  },
  albumDetail: function (id) { var a = call('album', {id: id}); return withList(album(a), 'tracks', tracks(a.songs)); },
  // The engine answers "validate" itself once the capability methods exist; called directly, it checks the API.
  validate: function () { return call('charts', {}).items.length > 0; }
};
