#!/usr/bin/env python3
# Stand-in for the Derby Now relay server (DerbyNow.DERBY_NOW_HOST, port 6787), which passes commands
# between a running DerbyPro and its remote clients. Toward the program it speaks as DerbyNow.handle and
# EventSocket expect: JSON objects one after another on the socket. requestId -> assignId with a new
# derbyId and key; reconnect with a known derbyId and key is taken (then requestAll), an unknown one gets
# exception invalid-key; ping -> pong. It prints what the program sends (grant, revoke, permissions,
# exception, ...). A person or a script acts as the remote client with lines on standard input or on
# connections to port PORT+1:
#   client ID              a new client ID joins (newClient)
#   request ID PERMISSION  client ID asks for a permission (requestPermission), e.g. releaseCars
#   release ID             client ID releases the cars (releaseCars), when it holds releaseCars
#   drop                   closes the program's connection (it reconnects with its id and key)
# Usage: python3 stubs/relay.py PORT
import json
import secrets
import socket
import socketserver
import sys
import threading
import time

derbies = {}  # derbyId -> {"key": key, "clients": {clientId: set of permissions}}
lock = threading.Lock()
program = None  # the program's connection: Program handler


def say(text):
	print(time.strftime("%H:%M:%S"), text, flush=True)


class Program(socketserver.BaseRequestHandler):
	def send(self, **event):
		with lock:
			if event["method"] != "pong":
				say("> " + json.dumps(event))
			self.request.sendall(json.dumps(event).encode())

	def handle(self):
		global program
		program, self.derby = self, None
		say("program connected")
		decoder, buffer = json.JSONDecoder(), ""
		try:
			while (data := self.request.recv(4096)):
				buffer += data.decode()
				while (buffer := buffer.lstrip()):
					try:
						event, end = decoder.raw_decode(buffer)
					except ValueError:
						break
					buffer = buffer[end:]
					if event.get("method") != "ping":
						say("< " + json.dumps(event))
					self.event(event)
		except ConnectionError:
			pass
		if program is self:
			program = None
		say("program disconnected")

	def event(self, event):
		method = event.get("method")
		if method == "ping":
			self.send(method="pong")
		elif method == "requestId":
			derbyId = str(secrets.randbelow(900000) + 100000)
			self.derby = derbies[derbyId] = {"key": secrets.token_hex(16), "clients": {}}
			self.send(method="assignId", derbyId=derbyId, key=self.derby["key"])
		elif method == "reconnect":
			derby = derbies.get(event.get("derbyId"))
			if derby and derby["key"] == event.get("key"):
				self.derby = derby
				say("reconnect of derby %s taken" % event["derbyId"])
				self.send(method="requestAll")
			else:
				self.send(method="exception", code="invalid-key")
		elif method in ("grant", "revoke", "permissions") and self.derby:
			permissions = self.derby["clients"].setdefault(event.get("clientId"), set())
			if method == "grant":
				permissions.add(event.get("permission"))
			elif method == "revoke":
				permissions.discard(event.get("permission"))
			else:
				permissions.clear()
				permissions.update(event.get("permissions") or [])
			say("client %s now holds %s" % (event.get("clientId"), sorted(permissions)))


def command(line):
	words, current = line.split(), program
	if not words:
		return
	if not current or not current.derby:
		say("no program with a derby id is connected")
		return
	clients = current.derby["clients"]
	try:
		if words[0] == "client" and len(words) == 2:
			clients.setdefault(words[1], set())
			current.send(method="newClient", clientId=words[1])
		elif words[0] == "request" and len(words) == 3:
			current.send(method="requestPermission", clientId=words[1], permission=words[2])
		elif words[0] == "release" and len(words) == 2:
			if "releaseCars" in clients.get(words[1], ()):
				current.send(method="releaseCars", clientId=words[1])
			else:
				say("client %s does not hold releaseCars" % words[1])
		elif words[0] == "drop":
			current.request.shutdown(socket.SHUT_RDWR)
		else:
			say("unknown command: " + " ".join(words))
	except OSError as e:
		say("the program's connection is gone: %s" % e)


class Commands(socketserver.StreamRequestHandler):
	def handle(self):
		for line in self.rfile:
			command(line.decode())


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer.daemon_threads = True
port = int(sys.argv[1])
for server in (socketserver.ThreadingTCPServer(("127.0.0.1", port), Program),
		socketserver.ThreadingTCPServer(("127.0.0.1", port + 1), Commands)):
	threading.Thread(target=server.serve_forever, daemon=True).start()
say("relay stand-in listening on %d, commands on %d" % (port, port + 1))
for line in sys.stdin:
	command(line)
threading.Event().wait()
