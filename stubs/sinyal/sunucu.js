// Stand-in: Garmetra sinyal sunucusunun yerine geçen küçük sunucu (testler ve yerel denemeler için).
// Gerçek sunucu burada yok; BildirimServisi'nin kullandığı kadarı vardır:
//   GET /signaling-token?peerId=P  → {"token": T} (P için her seferinde yeni bilet)
//   Socket.IO, auth {peerId, notifyOnly, token}: bilet P'ye verilen son bilet değilse bağlantı reddedilir.
//   "mesaj" {to, ...} → "to" eşinin her bağlantısına "from" eklenerek iletilir; eş bağlı değilse
//   saklanır ve eşin bir sonraki bağlantısına "mesaj-batch" {mesajlar: [{id, ...}]} olarak verilir.
// Başlatma: node stubs/sinyal/sunucu.js PORT  (yalnız 127.0.0.1'i dinler). Her bağlantı ve ileti
// standart çıktıya bir satır olarak yazılır.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const biletler = new Map();   // peerId → son verilen bilet
const bekleyen = new Map();   // peerId → saklanan mesajlar
let sonId = 0;

const sunucu = http.createServer((istek, yanit) => {
  const url = new URL(istek.url, 'http://127.0.0.1');
  const peerId = url.searchParams.get('peerId');
  if (istek.method !== 'GET' || url.pathname !== '/signaling-token' || !peerId) {
    yanit.writeHead(404).end();
    return;
  }
  const token = crypto.randomBytes(16).toString('hex');
  biletler.set(peerId, token);
  console.log(`bilet ${JSON.stringify({ peerId, token })}`);
  yanit.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify({ token }));
});

const io = new Server(sunucu);

io.use((soket, sonraki) => {
  const { peerId, token } = soket.handshake.auth || {};
  if (!peerId || !token || biletler.get(peerId) !== token) {
    console.log(`ret ${JSON.stringify(soket.handshake.auth || {})}`);
    return sonraki(new Error('gecersiz bilet'));
  }
  sonraki();
});

io.on('connection', (soket) => {
  const { peerId, notifyOnly, token } = soket.handshake.auth;
  soket.join(peerId);
  console.log(`baglandi ${JSON.stringify({ peerId, notifyOnly, token })}`);
  const kuyruk = bekleyen.get(peerId);
  if (kuyruk) {
    bekleyen.delete(peerId);
    soket.emit('mesaj-batch', { mesajlar: kuyruk });
  }
  soket.on('mesaj', (m) => {
    if (!m || !m.to) return;
    const ileti = { ...m, from: peerId };
    console.log(`mesaj ${JSON.stringify(ileti)}`);
    if (io.sockets.adapter.rooms.has(m.to)) {
      io.to(m.to).emit('mesaj', ileti);
    } else {
      if (!bekleyen.has(m.to)) bekleyen.set(m.to, []);
      bekleyen.get(m.to).push({ id: ++sonId, ...ileti });
    }
  });
  soket.on('disconnect', () => console.log(`ayrildi ${JSON.stringify({ peerId })}`));
});

const port = Number(process.argv[2] || process.env.PORT || 3000);
sunucu.listen(port, '127.0.0.1', () => console.log(`dinliyor ${port}`));
