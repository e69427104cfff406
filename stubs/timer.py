#!/usr/bin/python3
"""Stand-in for the finish-line timers The Judge and Micro Wizard (serial devices) for
DerbyPro --local-dev: opens a pseudo-terminal, links it as dev/serial<N> under the current
directory and speaks the timer's side as the program's parsers read it.

Each line on stdin releases the cars (once the timer is armed): its words are the lanes' times in
seconds, '-' for a car that never finishes; lanes without a word get a computed time.
--release S releases by itself S seconds after every arming instead."""
import argparse, atexit, os, pty, random, select, signal, sys, time, tty

ap = argparse.ArgumentParser(description=__doc__.split(':')[0])
ap.add_argument('mode', choices=['judge', 'microwizard'])
ap.add_argument('--port', default='0', help='links dev/serial<PORT> (default 0)')
ap.add_argument('--lanes', type=int, default=2, help='lanes of the track (default 2)')
ap.add_argument('--release', type=float, metavar='S', help='release S seconds after arming')
a = ap.parse_args()
judge = a.mode == 'judge'

master, slave = pty.openpty()
tty.setraw(slave)  # no echo of what we send before the program opens the port
os.makedirs('dev', exist_ok=True)
link = 'dev/serial' + a.port
if os.path.lexists(link):
	os.remove(link)
os.symlink(os.ttyname(slave), link)
atexit.register(os.remove, link)
signal.signal(signal.SIGTERM, lambda *_: sys.exit())

armed_at = None  # when the timer was last armed; None while it is not
queued = None  # lane times of a release typed on stdin, waiting for the armed timer
due = []  # (when, text) the running heat still has to send, in time order
got = ''  # Micro Wizard command characters not yet understood


def send(text):
	print('>>', text.strip(), file=sys.stderr, flush=True)
	os.write(master, text.encode())


def arm():
	global armed_at
	due.clear()
	armed_at = time.time()
	if judge:
		send('Checking Valid Lane\r\nNumber of Lanes: %d\r\nReady to Start Race\r\n' % a.lanes)


def times(words):
	return ([None if w == '-' else float(w) for w in words[:a.lanes]]
			+ [round(random.uniform(2.8, 3.4), 4) for _ in range(a.lanes - len(words))])


def release(ts):
	global armed_at, queued
	armed_at = queued = None
	now = time.time()
	done = sorted((t, lane) for lane, t in enumerate(ts, 1) if t is not None)
	if judge:
		send('Go\r\n')
		due.extend((now + t, 'Lane %d %.4f\r\n' % (lane, t)) for t, lane in done)
		if len(done) == len(ts):
			due.append((now + done[-1][0], 'Race Over\r\n'))
	else:
		send('>')
		# six results end a heat; lanes the track lacks read 0
		if len(done) == len(ts):
			due.append((now + done[-1][0], ' '.join('%s=%.4f' % r for r in zip('ABCDEF', ts + [0] * 6)) + '\r\n'))


if judge:
	send('Self Check Sequence\r\n')
inputs = [master, sys.stdin]
while True:
	ready = select.select(inputs, [], [], 0.05)[0]
	if sys.stdin in ready:
		line = sys.stdin.readline()
		if line:
			queued = times(line.split())
		else:
			inputs.remove(sys.stdin)
	if master in ready:
		data = os.read(master, 256).decode(errors='replace')
		print('<<', data, file=sys.stderr, flush=True)
		for c in data:
			if judge:
				if c == '*':
					arm()
				continue
			got += c
			for command in ('RV', 'RA', 'LR', 'RL0', 'MG', 'RE'):
				if got.endswith(command):
					got = ''
					if command == 'RV':
						send('Copyright (c) Micro Wizard\r\n')
					else:
						arm()
	# a gate can't open again within 0.6 s of arming; The Judge's parser takes that for a bounce
	waited = armed_at is not None and time.time() - armed_at
	if waited and (queued is not None and waited >= 0.6 or a.release is not None and waited >= a.release):
		release(queued or times([]))
	while due and due[0][0] <= time.time():
		send(due.pop(0)[1])
