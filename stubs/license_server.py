#!/usr/bin/env python3
"""Stand-in for the licence/payment server (outside code that can't be had here).

It serves, on 127.0.0.1:PORT, the calls that LicenseManager and ErrorReporter make, as the app reads
them, from its own small data: plans, coins (with SVG icons it serves itself), invoices with a new
order id, deposit address, amount and expiry, and the status of an order. It is a billing and
licence stand-in: it never answers "paid" and issues no licence. Error reports and run stats are
printed as they arrive.

    python3 stubs/license_server.py PORT [INVOICE_SECONDS]
"""
import json
import random
import string
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CURRENCY = "USDT"
PLANS = [
    {"id": "week", "label": "1 week", "price": 2.99, "days": 7, "duration": "1 week"},
    {"id": "quarter", "label": "3 months", "price": 24.99, "days": 92, "duration": "3 months"},
    {"id": "life", "label": "Lifetime", "price": 79.0, "days": -1, "duration": "lifetime"},
]
# id, ticker, label, name, network, icon, network badge icon, USDT per coin
COINS = [
    ("btc", "BTC", "BTC", "Bitcoin", "Bitcoin", "btc", "", 60000.0),
    ("usdt-trc20", "USDT", "USDT (TRC20)", "Tether", "Tron", "usdt", "tron", 1.0),
    ("ltc", "LTC", "LTC", "Litecoin", "Litecoin", "", "", 80.0),
]
# One solid shape each, in colours that tell the coins apart.
ICONS = {
    "btc": '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 32 32"><circle cx="16" cy="16" r="16" fill="#F7931A"/></svg>',
    "usdt": '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 32 32"><rect width="32" height="32" rx="6" fill="#26A17B"/></svg>',
    "tron": '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 32 32"><polygon points="16,2 30,30 2,30" fill="#EB0029"/></svg>',
}
INVOICE_SECONDS = int(sys.argv[2]) if len(sys.argv) > 2 else 30 * 60
DEPOSIT_CHARS = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

invoices = {}
lock = threading.Lock()


def new_order_id():
    parts = ("".join(random.choices(string.ascii_uppercase + string.digits, k=4)) for _ in range(3))
    return "WB-" + "-".join(parts)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def coin_json(self, coin):
        base = "http://%s/icons/" % self.headers["Host"]
        cid, ticker, label, name, network, icon, badge, _ = coin
        return {"id": cid, "ticker": ticker, "label": label, "name": name, "network": network,
                "icon": base + icon + ".svg" if icon else "", "networkIcon": base + badge + ".svg" if badge else ""}

    def do_GET(self):
        if self.path == "/api/plans":
            self.answer(200, {"currency": CURRENCY, "plans": PLANS})
        elif self.path == "/api/coins":
            self.answer(200, {"coins": [self.coin_json(c) for c in COINS]})
        elif self.path.startswith("/icons/") and self.path[7:-4] in ICONS:
            self.answer(200, ICONS[self.path[7:-4]], "image/svg+xml")
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        if self.path == "/api/create-invoice":
            self.create_invoice(body)
        elif self.path in ("/api/license", "/api/restore"):
            self.order_status(body)
        elif self.path in ("/api/errors", "/api/run-stats"):
            print("%s: %s" % (self.path, json.dumps(body)), flush=True)
            self.answer(200, {"ok": True})
        else:
            self.answer(404, {"error": "not found"})

    def create_invoice(self, body):
        plan = next((p for p in PLANS if p["id"] == body.get("plan")), None)
        coin = next((c for c in COINS if c[0] == body.get("fromCoin")), None)
        if plan is None or coin is None:
            what = "plan" if plan is None else "coin"
            return self.answer(400, {"error": "unknown %s: %s" % (what, body.get("plan" if plan is None else "fromCoin"))})
        invoice = {
            "orderId": new_order_id(),
            "fromCoin": coin[0],
            "coinLabel": coin[2],
            "depositAddress": "".join(random.choices(DEPOSIT_CHARS, k=34)),
            "sendAmount": ("%.8f" % (plan["price"] / coin[7])).rstrip("0").rstrip("."),
            "expiresAt": int((time.time() + INVOICE_SECONDS) * 1000),
        }
        with lock:
            invoices[invoice["orderId"]] = invoice
        self.answer(200, invoice)

    def order_status(self, body):
        with lock:
            invoice = invoices.get(body.get("orderId"))
        if invoice is None:
            self.answer(200, {"status": "unknown"})
        elif time.time() * 1000 < invoice["expiresAt"]:
            self.answer(200, {"status": "pending", "detail": "waiting for the deposit", "expiresAt": invoice["expiresAt"]})
        else:
            self.answer(200, {"status": "failed"})

    def log_message(self, fmt, *args):
        print("stub: " + fmt % args, flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("licence server stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
