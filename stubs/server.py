#!/usr/bin/env python3
"""Stand-in for the TeamChat server, which can't be had here.

It serves the app's server API from memory: accounts made by invite, sign-in with
password and TOTP code (RFC 6238), sessions, channels, messages with quotes, attachments,
reactions and pins, paging, search, uploads and their files, actions and their approval, profile,
password, tasks and push tokens. The agents are a plain stand-in: no AI runs; approving a pending
action marks it done and the agent answers with a reply built from the message. A push that the
real server would send through Firebase is only logged. Python 3 standard library only; listens
on 127.0.0.1.
"""
import argparse
import base64
import binascii
import hashlib
import hmac
import json
import re
import secrets
import struct
import threading
import time
import unicodedata
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RESERVED = {'boss', 'codex', 'claude', 'system', 'admin'}
STATUSES = ('open', 'in_progress', 'done')
AGENTS = {'codex': 'Codex', 'claude': 'Claude'}
PAGE = 50


class Refused(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status = status


def now():
    return datetime.now(timezone.utc).isoformat(timespec='seconds')


def totp(secret, at=None):
    key = base64.b32decode(secret)
    digest = hmac.new(key, struct.pack('>Q', int((time.time() if at is None else at) // 30)), hashlib.sha1).digest()
    offset = digest[-1] & 0x0F
    return '%06d' % ((struct.unpack('>I', digest[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def hashed(password, salt):
    return hashlib.pbkdf2_hmac('sha256', password.encode(), salt, 50000)


def folded(name):
    return re.sub('[^a-z0-9]', '', unicodedata.normalize('NFKC', name).lower())


def check_display_name(name):
    if not isinstance(name, str) or not name.strip() or len(name) > 48 or any(
            unicodedata.category(c) in ('Cc', 'Cf') for c in name):
        raise Refused(400, 'Bitte 1–48 sichtbare Zeichen eingeben.')
    if folded(name) in RESERVED:
        raise Refused(400, 'Dieser Name ist nicht verfügbar.')
    return name.strip()


def check_password(password):
    if not isinstance(password, str) or len(password) < 15:
        raise Refused(400, 'Mindestens 15 Zeichen.')
    if len(password) > 128:
        raise Refused(400, 'Höchstens 128 Zeichen.')


class Chat:
    def __init__(self, invite, agents, version_code):
        self.lock = threading.Lock()
        self.invites = {invite}
        self.users = {}
        self.sessions = {}
        self.channels = {
            'general': {'id': 'general', 'name': 'Allgemein', 'kind': 'channel', 'description': 'Alles rund ums Team'},
            'codex': {'id': 'codex', 'name': 'Codex', 'kind': 'direct', 'description': 'Direktchat mit Codex'},
            'claude': {'id': 'claude', 'name': 'Claude', 'kind': 'direct', 'description': 'Direktchat mit Claude'},
        }
        self.messages = []
        self.files = {}
        self.actions = []
        self.status = {'codex': 'idle', 'claude': 'idle', 'team': 'idle'}
        self.connected = set(agents)
        self.tokens = set()
        self.tasks = {}
        self.version = {'versionCode': version_code, 'versionName': '0.%d-beta' % version_code,
                        'notes': 'Neue Beta-Version verfügbar.', 'url': 'download/TeamChat-Beta.apk'}
        self.next_id = 1

    def new_id(self):
        value, self.next_id = self.next_id, self.next_id + 1
        return value

    # Accounts and sessions

    def accept(self, body):
        token = body.get('token')
        if token not in self.invites:
            raise Refused(404, 'Einladung unbekannt oder bereits benutzt.')
        username = body.get('username')
        if not isinstance(username, str) or not re.fullmatch('[a-z0-9][a-z0-9._-]{2,31}', username):
            raise Refused(400, '3–32 Zeichen: Kleinbuchstaben, Ziffern, Punkt, Minus, Unterstrich.')
        if folded(username) in RESERVED:
            raise Refused(400, 'Dieser Name ist nicht verfügbar.')
        if username in self.users:
            raise Refused(409, 'Dieser Benutzername ist vergeben.')
        display_name = check_display_name(body.get('display_name'))
        check_password(body.get('password'))
        salt = secrets.token_bytes(16)
        secret = base64.b32encode(secrets.token_bytes(20)).decode()
        self.invites.discard(token)
        self.users[username] = {'display_name': display_name, 'salt': salt, 'hash': hashed(body['password'], salt),
                                'secret': secret, 'avatar': None}
        self.tasks[username] = []
        return {'username': username, 'totp_secret': secret}

    def login(self, body):
        user = self.users.get(body.get('username'))
        password, code = body.get('password'), body.get('code')
        if (user is None or not isinstance(password, str) or not isinstance(code, str)
                or not hmac.compare_digest(hashed(password, user['salt']), user['hash'])
                or not hmac.compare_digest(code, totp(user['secret']))):
            raise Refused(401, 'Benutzername, Passwort oder Code falsch.')
        session = secrets.token_urlsafe(32)
        self.sessions[session] = {'user': body['username'], 'csrf': secrets.token_urlsafe(24)}
        return session

    def me(self, username):
        user = self.users[username]
        avatar = '/api/files/%d' % user['avatar'] if user['avatar'] else None
        return {'username': username, 'display_name': user['display_name'], 'avatar_url': avatar}

    # Channels and messages

    def channel(self, channel_id):
        if channel_id not in self.channels:
            raise Refused(404, 'Kanal nicht gefunden.')
        return self.channels[channel_id]

    def channel_list(self):
        out = []
        for item in self.channels.values():
            texts = [m['text'] for m in self.messages if m['channel'] == item['id']]
            out.append(dict(item, last_text=texts[-1] if texts else ''))
        return out

    def save_channel(self, channel_id, body):
        name, description = body.get('name'), body.get('description') or ''
        if not isinstance(name, str) or not name.strip() or len(name) > 48:
            raise Refused(400, 'Bitte einen Namen mit höchstens 48 Zeichen eingeben.')
        if not isinstance(description, str) or len(description) > 240:
            raise Refused(400, 'Beschreibung höchstens 240 Zeichen.')
        if channel_id is None:
            base = re.sub('[^a-z0-9]+', '-', name.lower()).strip('-') or 'kanal'
            channel_id, number = base, 2
            while channel_id in self.channels:
                channel_id, number = '%s-%d' % (base, number), number + 1
            self.channels[channel_id] = {'id': channel_id, 'kind': 'channel'}
        elif self.channel(channel_id)['kind'] == 'direct':
            raise Refused(403, 'Direktchats können nicht bearbeitet werden.')
        self.channels[channel_id].update(name=name.strip(), description=description)
        return {'channel': self.channels[channel_id]}

    def shown(self, message):
        out = {k: v for k, v in message.items() if k != 'reactions'}
        out['reactions'] = [{'emoji': r['emoji']} for r in message['reactions']]
        return out

    def add(self, channel, author, display_name, text, client_id='', attachments=(), quote=None):
        message = {'id': self.new_id(), 'author': author, 'display_name': display_name, 'text': text,
                   'created': now(), 'client_id': client_id, 'channel': channel, 'attachments': list(attachments),
                   'reactions': [], 'pinned': False, 'quote': quote}
        self.messages.append(message)
        return message

    def message(self, message_id):
        for message in self.messages:
            if str(message['id']) == message_id:
                return message
        raise Refused(404, 'Nachricht nicht gefunden.')

    def send(self, username, body):
        channel = self.channel(body.get('channel'))['id']
        text, target = body.get('text') or '', body.get('target')
        if not isinstance(text, str) or len(text) > 20000:
            raise Refused(400, 'Nachricht zu lang.')
        files = []
        for file_id in body.get('attachments') or []:
            item = self.files.get(str(file_id))
            if item is None:
                raise Refused(400, 'Anhang nicht gefunden.')
            files.append(item['attachment'])
        if not text.strip() and not files:
            raise Refused(400, 'Leere Nachricht.')
        if target == 'none':
            if text.strip() != '/stop':
                raise Refused(400, 'Unbekannter Befehl.')
        elif target in ('codex', 'claude'):
            if target not in self.connected:
                raise Refused(409, '%s ist nicht verbunden.' % AGENTS[target])
        elif target == 'team':
            if not self.connected:
                raise Refused(409, 'Kein Agent ist verbunden.')
        else:
            raise Refused(400, 'Unbekannter Empfänger.')
        quote = None
        if body.get('quote_id') is not None:
            quoted = self.message(str(body['quote_id']))
            quote = {'id': quoted['id'], 'author': quoted['author'], 'text': quoted['text']}
        message = self.add(channel, 'Boss', self.users[username]['display_name'], text,
                           body.get('client_id') or '', files, quote)
        if target == 'none':
            self.status['team'] = 'stopped'
            for action in self.actions:
                if action['status'] == 'pending' and action['target'] == 'team':
                    action['status'] = 'failed'
                    self.status[action['agent'].lower()] = 'idle'
            self.add(channel, 'System', 'System', 'Teamgespräch gestoppt.')
            return {'id': message['id']}
        agents = sorted(self.connected) if target == 'team' else [target]
        if target == 'team':
            self.status['team'] = 'running'
        for agent in agents:
            self.status[agent] = 'waiting'
            summary = text.strip().splitlines()[0][:120] if text.strip() else 'Anhänge ansehen'
            self.actions.append({'id': str(self.new_id()), 'agent': AGENTS[agent], 'status': 'pending',
                                 'requires_approval': True, 'summary': summary,
                                 'command': 'antworte --kanal %s --nachricht %d' % (channel, message['id']),
                                 'cwd': '/home/%s/HomeLab' % agent, 'output': '', 'channel': channel,
                                 'target': target, 'message': message['id']})
        return {'id': message['id']}

    def decide(self, action_id, decision):
        action = next((a for a in self.actions if a['id'] == action_id), None)
        if action is None:
            raise Refused(404, 'Aktion nicht gefunden.')
        if action['status'] != 'pending':
            raise Refused(409, 'Aktion ist bereits entschieden.')
        if decision not in ('approve', 'reject'):
            raise Refused(400, 'Unbekannte Entscheidung.')
        agent = action['agent'].lower()
        self.status[agent] = 'idle'
        if decision == 'reject':
            action['status'] = 'failed'
            action['output'] = 'Abgelehnt.'
        else:
            action['status'] = 'done'
            source = self.message(str(action['message']))
            shown = source['text'].strip() or 'deine Anhänge'
            reply = 'Erledigt: „%s“' % (shown if len(shown) <= 200 else shown[:200] + ' …')
            action['output'] = reply
            self.add(action['channel'], action['agent'], action['agent'], reply,
                     quote={'id': source['id'], 'author': source['author'], 'text': source['text']})
            for token in sorted(self.tokens):
                print('push to %s: %s – %s (channel %s)' % (token, action['agent'], reply, action['channel']), flush=True)
        if action['target'] == 'team' and self.status['team'] == 'running' and not any(
                a['status'] == 'pending' and a['target'] == 'team' for a in self.actions):
            self.status['team'] = 'idle'
        return {'action': action}

    def state(self, username, query, csrf):
        channel = self.channel(query.get('channel'))['id']
        posts = [m for m in self.messages if m['channel'] == channel]
        if query.get('before'):
            try:
                before = int(query['before'])
            except ValueError:
                raise Refused(400, 'Ungültiger Wert für before.')
            posts = [m for m in posts if m['id'] < before]
        page = posts[-PAGE:]
        return {
            'csrf': csrf, 'me': self.me(username), 'channels': self.channel_list(),
            'capabilities': {agent: agent in self.connected for agent in AGENTS},
            'agents': {name: {'status': value} for name, value in self.status.items()},
            'jobs': [], 'pinned': [self.shown(m) for m in self.messages if m['channel'] == channel and m['pinned']],
            'actions': [a for a in self.actions if a['channel'] == channel],
            'has_more': len(posts) > len(page), 'messages': [self.shown(m) for m in page],
        }

    def upload(self, body, owner=None):
        name, mime = body.get('name') or 'Datei', body.get('mime') or 'application/octet-stream'
        try:
            data = base64.b64decode(body.get('data') or '', validate=True)
        except (binascii.Error, ValueError):
            raise Refused(400, 'Daten sind kein Base64.')
        if not data:
            raise Refused(400, 'Leere Datei.')
        if owner is None:
            self.channel(body.get('channel'))
        file_id = str(self.new_id())
        attachment = {'id': file_id, 'name': str(name)[:150], 'mime': str(mime), 'url': '/api/files/' + file_id}
        self.files[file_id] = {'attachment': attachment, 'data': data}
        return attachment

    # Tasks

    def save_task(self, username, task_id, body):
        title, note, status, due = body.get('title'), body.get('note') or '', body.get('status', 'open'), body.get('due_at')
        if not isinstance(title, str) or not title.strip() or len(title.strip()) > 200:
            raise Refused(400, 'Bitte einen Titel mit höchstens 200 Zeichen angeben.')
        if not isinstance(note, str) or len(note) > 2000:
            raise Refused(400, 'Notiz höchstens 2000 Zeichen.')
        if status not in STATUSES:
            raise Refused(400, 'Unbekannter Status.')
        if due is not None:
            try:
                datetime.fromisoformat(str(due).replace('Z', '+00:00'))
            except ValueError:
                raise Refused(400, 'Ungültiges Fälligkeitsdatum.')
        tasks = self.tasks[username]
        if task_id is None:
            task = {'id': str(self.new_id())}
            tasks.append(task)
        else:
            task = next((t for t in tasks if t['id'] == task_id), None)
            if task is None:
                raise Refused(404, 'Aufgabe nicht gefunden.')
        task.update(title=title.strip(), note=note, status=status, due_at=due)
        return {'task': task}


class Handler(BaseHTTPRequestHandler):
    chat = None
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def answer(self, status, payload, headers=(), mime='application/json; charset=utf-8'):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header('Content-Type', mime)
        self.send_header('Content-Length', str(len(data)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        for part in (self.headers.get('Cookie') or '').split(';'):
            key, _, value = part.strip().partition('=')
            if key == 'session' and value in self.chat.sessions:
                return value
        raise Refused(401, 'Nicht angemeldet.')

    def do_GET(self):
        self.handle_request('GET')

    def do_POST(self):
        self.handle_request('POST')

    def handle_request(self, method):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        body = {}
        if method == 'POST':
            raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
            try:
                body = json.loads(raw or b'{}')
            except ValueError:
                return self.answer(400, {'error': 'Ungültiges JSON.'})
            if not isinstance(body, dict):
                return self.answer(400, {'error': 'Ungültiges JSON.'})
        try:
            with self.chat.lock:
                self.route(method, url.path, query, body)
        except Refused as refused:
            self.answer(refused.status, {'error': str(refused)})

    def route(self, method, path, query, body):
        chat = self.chat
        if method == 'GET' and path == '/download/beta-version.json':
            return self.answer(200, chat.version)
        if method == 'POST' and path == '/api/login':
            session = chat.login(body)
            return self.answer(200, {'username': body['username']},
                               [('Set-Cookie', 'session=%s; Path=/; HttpOnly; SameSite=Strict' % session)])
        if method == 'POST' and path == '/api/invites/accept':
            return self.answer(200, chat.accept(body))
        if not path.startswith('/api/'):
            raise Refused(404, 'Nicht gefunden.')
        session = self.session()
        username = chat.sessions[session]['user']
        parts = path.split('/')[2:]
        if method == 'GET':
            if parts == ['session']:
                return self.answer(200, {'auth_state': 'active', 'default_channel': 'general',
                                         'channels': chat.channel_list()})
            if parts == ['state']:
                return self.answer(200, chat.state(username, query, chat.sessions[session]['csrf']))
            if parts == ['media']:
                channel = chat.channel(query.get('channel'))['id']
                posts = [chat.shown(m) for m in chat.messages if m['channel'] == channel and m['attachments']]
                return self.answer(200, {'messages': posts[-100:]})
            if parts == ['actions']:
                channel = chat.channel(query.get('channel'))['id']
                return self.answer(200, {'actions': [a for a in chat.actions if a['channel'] == channel]})
            if parts == ['search']:
                channel, needle = chat.channel(query.get('channel'))['id'], (query.get('q') or '').lower()
                found = [chat.shown(m) for m in chat.messages
                         if m['channel'] == channel and needle and needle in m['text'].lower()]
                return self.answer(200, {'messages': found})
            if len(parts) == 2 and parts[0] == 'files' and parts[1] in chat.files:
                item = chat.files[parts[1]]
                return self.answer(200, item['data'], mime=item['attachment']['mime'])
            if parts == ['profile']:
                return self.answer(200, chat.me(username))
            if parts == ['tasks']:
                return self.answer(200, {'tasks': chat.tasks[username]})
            raise Refused(404, 'Nicht gefunden.')
        if parts == ['messages']:
            return self.answer(200, chat.send(username, body))
        if len(parts) == 3 and parts[0] == 'messages' and parts[2] == 'pin':
            chat.message(parts[1])['pinned'] = bool(body.get('pinned'))
            return self.answer(200, {'pinned': chat.message(parts[1])['pinned']})
        if len(parts) == 3 and parts[0] == 'messages' and parts[2] == 'react':
            message, emoji = chat.message(parts[1]), body.get('emoji')
            if not isinstance(emoji, str) or not emoji or len(emoji) > 16:
                raise Refused(400, 'Ungültige Reaktion.')
            mine = {'emoji': emoji, 'user': username}
            if mine in message['reactions']:
                message['reactions'].remove(mine)
            else:
                message['reactions'].append(mine)
            return self.answer(200, {'reactions': chat.shown(message)['reactions']})
        if parts == ['uploads']:
            return self.answer(200, {'attachment': chat.upload(body)})
        if parts == ['channels']:
            return self.answer(200, chat.save_channel(None, body))
        if len(parts) == 2 and parts[0] == 'channels':
            return self.answer(200, chat.save_channel(parts[1], body))
        if len(parts) == 3 and parts[0] == 'actions' and parts[2] == 'decision':
            return self.answer(200, chat.decide(parts[1], body.get('decision')))
        if parts == ['logout']:
            del chat.sessions[session]
            return self.answer(200, {}, [('Set-Cookie', 'session=; Path=/; Max-Age=0')])
        if parts in (['fcm', 'subscribe'], ['fcm', 'unsubscribe']):
            token = body.get('token')
            if not isinstance(token, str) or not token:
                raise Refused(400, 'Token fehlt.')
            if parts[1] == 'subscribe':
                chat.tokens.add(token)
            else:
                chat.tokens.discard(token)
            print('fcm %s %s' % (parts[1], token), flush=True)
            return self.answer(200, {})
        if parts == ['profile']:
            chat.users[username]['display_name'] = check_display_name(body.get('display_name'))
            return self.answer(200, chat.me(username))
        if parts == ['profile', 'avatar']:
            attachment = chat.upload({'name': 'avatar.jpg', 'mime': 'image/jpeg', 'data': body.get('data')}, username)
            chat.users[username]['avatar'] = int(attachment['id'])
            return self.answer(200, {'avatar_url': attachment['url']})
        if parts == ['profile', 'password']:
            user, current = chat.users[username], body.get('current')
            if not isinstance(current, str) or not hmac.compare_digest(hashed(current, user['salt']), user['hash']):
                raise Refused(403, 'Das aktuelle Passwort stimmt nicht.')
            check_password(body.get('password'))
            user['salt'] = secrets.token_bytes(16)
            user['hash'] = hashed(body['password'], user['salt'])
            return self.answer(200, {})
        if parts == ['tasks']:
            return self.answer(200, chat.save_task(username, None, body))
        if len(parts) == 2 and parts[0] == 'tasks':
            return self.answer(200, chat.save_task(username, parts[1], body))
        raise Refused(404, 'Nicht gefunden.')


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--invite', default=None, help='the invite token (default: a random one)')
    parser.add_argument('--agents', default='codex,claude', help='the connected agents, comma-separated')
    parser.add_argument('--version-code', type=int, default=1)
    args = parser.parse_args()
    invite = args.invite or secrets.token_urlsafe(32)
    agents = [a for a in args.agents.split(',') if a in AGENTS]
    Handler.chat = Chat(invite, agents, args.version_code)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('TeamChat stand-in on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    print('invite: https://chat.teamhub.example/invite#%s' % invite, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
