#!/usr/bin/env python3
# Stand-in for the client portal (portal.example/clientPortal), the licence and sign-in server that
# ClientPortal posts its forms to (method, username, password, package). As a licence server stand-in
# it refuses every login: method=verify always answers 403, whatever the user, password or package.
# method=version, update and changelog answer with the file of that name in FOLDER (the version
# string, the jar to download, the changelog text), with its length; 404 where the file is absent.
# Usage: python3 stubs/portal.py PORT FOLDER
import http.server
import os
import sys
import urllib.parse

folder = sys.argv[2]


class Portal(http.server.BaseHTTPRequestHandler):
	def answer(self, code, body=b"", kind="text/plain; charset=utf-8"):
		self.send_response(code)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
		method = form.get("method", [""])[0]
		if method == "verify":
			self.answer(403, b"Forbidden")
		elif method in ("version", "update", "changelog"):
			path = os.path.join(folder, method)
			if not os.path.isfile(path):
				self.answer(404, b"Not found")
			else:
				with open(path, "rb") as f:
					self.answer(200, f.read(), "application/java-archive" if method == "update" else "text/plain; charset=utf-8")
		else:
			self.answer(400, b"Unknown method")


http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Portal).serve_forever()
