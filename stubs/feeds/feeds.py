#!/usr/bin/env python3
# Stand-in for the outside vulnerability sources the panel fetches: Debian Security Tracker JSON,
# Ubuntu OSV JSON, the php.net releases JSON, the Node.js security WG repository archive, the
# Node.js version index (dist/index.json), the OSV ecosystem archives (all.zip of Packagist, Maven
# and Go), CISA Known Exploited Vulnerabilities JSON and the endoflife.date API. It serves the
# files under daten/ (or --dir) over plain HTTP on 127.0.0.1; a request for NAME.zip whose folder
# daten/NAME/ exists is answered with a ZIP archive of that folder, built on each request (so a
# changed or added record shows at the next fetch). The panel's built-in source addresses
# (SchwachstellenEinstellungen.FEEDS) point at port 21590, e.g. http://127.0.0.1:21590/debian.json.
# Standard library only: python3 stubs/feeds/feeds.py --port 21590
import argparse
import functools
import http.server
import io
import os
import zipfile

p = argparse.ArgumentParser()
p.add_argument("--port", type=int, default=21590)
p.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "daten"))
a = p.parse_args()


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        ordner = os.path.join(self.directory, self.path.split("?")[0].lstrip("/"))[:-len(".zip")]
        if not self.path.split("?")[0].endswith(".zip") or not os.path.isdir(ordner):
            return super().do_GET()
        puffer = io.BytesIO()
        with zipfile.ZipFile(puffer, "w", zipfile.ZIP_DEFLATED) as z:
            for wurzel, _, dateien in sorted(os.walk(ordner)):
                for d in sorted(dateien):
                    pfad = os.path.join(wurzel, d)
                    z.write(pfad, os.path.relpath(pfad, ordner))
        daten = puffer.getvalue()
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(len(daten)))
        self.end_headers()
        self.wfile.write(daten)


handler = functools.partial(Handler, directory=a.dir)
http.server.ThreadingHTTPServer(("127.0.0.1", a.port), handler).serve_forever()
