"""Stand-in for the app's backend server: serves the four addresses of com.dalrirel.base.config.URL
from data.json beside it on 127.0.0.1:8080 (or the port given), keeping date updates in memory."""
import datetime, json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlsplit

PROJECTS = json.load(open(os.path.join(os.path.dirname(__file__), "data.json"), encoding="utf-8"))


def task_of(args):
    return next(((p, t) for p in PROJECTS.values() for t in p["detail"] if str(t["id"]) == args.get("id")), (None, None))


def follow_up(args):
    project = PROJECTS.get(args.get("id"))
    if not (project and project["header"]["isFollowUpMessage"]):
        return False, "该项目不存在或不可追踪"
    return True, "已追踪"


def track(args):
    project, task = task_of(args)
    if not (task and project["header"]["isFollowUpMessage"] and task.get("isFollowUpMessage")):
        return False, "该任务不存在或不可追踪"
    return True, "已追踪"


def update_time(args):
    task = task_of(args)[1]
    dates = [args.get(k, "") for k in ("actualStartDate", "actualEndDate")]
    try:
        start, end = (datetime.datetime.strptime(d, "%Y-%m-%d") if d else None for d in dates)
    except ValueError:
        return False, "日期格式应为 yyyy-MM-dd"
    if not task or start and end and start > end:
        return False, "任务不存在或开始晚于结束"
    task["actualStartDate"], task["actualEndDate"] = dates
    task["actualDays"] = (end - start).days + 1 if start and end else 0
    return True, "已保存"


class Handler(BaseHTTPRequestHandler):
    def answer(self, query):
        path, args = urlsplit(self.path).path, dict(parse_qsl(query, keep_blank_values=True))
        routes = {"/project/followUp": follow_up, "/task/track": track, "/task/updateTime": update_time}
        if path == "/project/detail" and args.get("id") in PROJECTS:
            body = PROJECTS[args["id"]]
        elif path in routes and (path == "/task/updateTime") == (self.command == "POST"):
            success, msg = routes[path](args)
            body = {"success": success, "msg": msg}
        else:
            return self.send_error(404)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(urlsplit(self.path).query)

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
