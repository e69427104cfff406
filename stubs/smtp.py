#!/usr/bin/env python3
# Stand-in for the bug-report mail server (mail.bugreports.example) that Bug.submitBug sends crash and
# bug reports to by SMTP (commons-email). It speaks the SMTP that submitBug uses: EHLO/HELO, AUTH
# (PLAIN or LOGIN; any account is let in), MAIL, RCPT, DATA, RSET, NOOP, QUIT, and writes each message it
# receives, as received, to a file of its own in FOLDER.
# Usage: python3 stubs/smtp.py PORT FOLDER
import os
import socketserver
import sys
import time

folder = sys.argv[2]


class Session(socketserver.StreamRequestHandler):
	def reply(self, line):
		self.wfile.write((line + "\r\n").encode())

	def handle(self):
		self.reply("220 stand-in ESMTP")
		while (raw := self.rfile.readline()):
			line = raw.decode("utf-8", "replace").rstrip("\r\n")
			verb = line[:4].upper()
			if verb == "EHLO":
				self.reply("250-stand-in")
				self.reply("250-AUTH PLAIN LOGIN")
				self.reply("250 8BITMIME")
			elif verb == "AUTH":
				# PLAIN takes one answer, LOGIN two (user, password); one may come on the AUTH line
				words = line.split()
				for _ in range((2 if words[1].upper() == "LOGIN" else 1) - len(words[2:])):
					self.reply("334 ")
					self.rfile.readline()
				self.reply("235 Authentication successful")
			elif verb == "DATA":
				self.reply("354 End data with <CR><LF>.<CR><LF>")
				lines = []
				while (line := self.rfile.readline()) not in (b".\r\n", b".\n", b""):
					lines.append(line[1:] if line.startswith(b".") else line)
				with open(os.path.join(folder, "%d.eml" % time.time_ns()), "wb") as f:
					f.writelines(lines)
				self.reply("250 OK: queued")
			elif verb == "QUIT":
				self.reply("221 Bye")
				return
			elif verb in ("HELO", "MAIL", "RCPT", "RSET", "NOOP"):
				self.reply("250 OK")
			else:
				self.reply("502 Command not implemented")


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(("127.0.0.1", int(sys.argv[1])), Session).serve_forever()
