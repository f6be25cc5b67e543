#!/usr/bin/env python3
"""Build src/main/assets/scripture/catalog-v1.db, the app's scripture catalog.

Texts (both public domain) come from Debian packages:
  KJV: `bible -f gen1:1-rev22:21` from bible-kjv + bible-kjv-text
       (one "Ge1:1 text" line per verse; this edition marks no italics or paragraphs).
  WEB: /usr/share/bibledit/demo/NN-XXXeng-web.usfm from bibledit-data (66-book canon only).
Setup: apt-get install -y bible-kjv bible-kjv-text bibledit-data
Run from the repo root: python3 tools/make-catalog.py
"""
import glob, os, re, sqlite3, subprocess

BOOKS = ("GEN EXO LEV NUM DEU JOS JDG RUT 1SA 2SA 1KI 2KI 1CH 2CH EZR NEH EST JOB PSA PRO ECC SNG "
         "ISA JER LAM EZK DAN HOS JOL AMO OBA JON MIC NAM HAB ZEP HAG ZEC MAL MAT MRK LUK JHN ACT "
         "ROM 1CO 2CO GAL EPH PHP COL 1TH 2TH 1TI 2TI TIT PHM HEB JAS 1PE 2PE 1JN 2JN 3JN JUD REV").split()
OUT = "src/main/assets/scripture/catalog-v1.db"
WEB_DIR = "/usr/share/bibledit/demo"
ITALIC_ON, ITALIC_OFF = "\ue000", "\ue001"
STYLES = {"p": "p", "m": "m", "pi": "pi", "pi1": "pi", "q": "q1", "q1": "q1", "q2": "q2"}
LINE_BREAKS = {"q", "q1", "q2", "q3", "li", "li1", "li2"}   # start a new line inside a verse
PARAGRAPHS = LINE_BREAKS | set(STYLES) | {"pi2", "mi", "nb", "b", "pc", "pm", "pmo", "pr", "cls"}
TITLES = {"s", "s1", "s2", "d"}                              # heading that becomes the next verse's title


def clean(line):
    return re.sub(r"[ \t]+", " ", line).strip()


def kjv_rows():
    out = subprocess.run(["bible", "-f", "gen1:1-rev22:21"], capture_output=True, text=True, check=True).stdout
    abbrevs = []  # the source's book abbreviations, in canonical order
    for line in out.splitlines():
        m = re.match(r"(\d?[A-Za-z]+)(\d+):(\d+) (.*)$", line)
        if not m:
            raise SystemExit("unexpected KJV line: %r" % line)
        if m[1] not in abbrevs:
            abbrevs.append(m[1])
        text, style = clean(m[4]), ""
        if text.startswith("\u00b6"):  # pilcrow marks a paragraph (absent in this edition)
            text, style = clean(text[1:]), "p"
        text = text.replace("[", ITALIC_ON).replace("]", ITALIC_OFF)  # bracketed italics, if any
        v = int(m[3])
        yield ("KJV", BOOKS[len(abbrevs) - 1], int(m[2]), v, v, text, style, "")


def web_rows(book, usfm):
    usfm = usfm[usfm.index("\\id "):]                                 # drop the licence text before \id
    usfm = re.sub(r"\\(f|fe|x) .*?\\\1\*", "", usfm, flags=re.S)     # footnotes, cross references
    usfm = re.sub(r"\|[^\\|]*(?=\\\+?\w+\*)", "", usfm)             # word attributes (\w word|strong=".."\w*)
    usfm = re.sub(r"\\\+?add\s", ITALIC_ON, usfm).replace("\\add*", ITALIC_OFF).replace("\\+add*", ITALIC_OFF)
    for name in set(re.findall(r"\\\+?(\w+)\*", usfm)):              # other character styles: keep the text
        usfm = re.sub(r"\\\+?%s(\*|\s)" % name, "", usfm)  # "\\wj " or "\\wj*"
    parts = re.split(r"\\(\w+)\s?", usfm)  # [text, marker, text, marker, text, ...]
    chapter, verse, style, titles = 0, None, "", []
    for marker, body in zip(parts[1::2], parts[2::2]):
        if marker in ("c", "v") and verse:
            yield finish(verse)
            verse = None
        if marker == "c":
            chapter, style, titles = int(body.split()[0]), "", []
        elif marker == "v":
            m = re.match(r"(\d+)(?:-(\d+))?\s*(.*)$", body, re.S)
            verse = [book, chapter, int(m[1]), int(m[2] or m[1]), [m[3]], style, "\n".join(titles)]
            style, titles = "", []
        elif marker in TITLES:
            titles.append(clean(body))
        elif marker in PARAGRAPHS:
            style = STYLES.get(marker, "")
            if verse and body.strip():       # text continues the current verse: not a verse opener
                if marker in LINE_BREAKS:
                    verse[4].append(body)
                else:
                    verse[4][-1] += " " + body
                style = ""
        # any other marker (\id \h \toc \mt \cl \ms \sp ...): its text is not verse text
    if verse:
        yield finish(verse)


def finish(v):
    book, chapter, number, end, lines, style, title = v
    text = "\n".join(l for l in (clean(x.replace("\n", " ")) for x in lines) if l)
    text = re.sub(ITALIC_ON + " ", " " + ITALIC_ON, text).replace(" " + ITALIC_OFF, ITALIC_OFF + " ")
    return ("WEB", book, chapter, number, end, clean(text), style, title)


def main():
    files = {os.path.basename(f).split("-")[1][:3]: f for f in glob.glob(WEB_DIR + "/*eng-web.usfm")}
    rows = list(kjv_rows())
    for book in BOOKS:
        with open(files[book], encoding="utf-8") as f:
            rows += [r for r in web_rows(book, f.read()) if r[5]]  # skip empty (omitted) verses
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.execute("CREATE TABLE verse(translation TEXT NOT NULL, book TEXT NOT NULL, chapter INTEGER NOT NULL, "
               "number INTEGER NOT NULL, end_number INTEGER NOT NULL, text TEXT NOT NULL, style TEXT NOT NULL, "
               "title TEXT NOT NULL)")
    db.executemany("INSERT INTO verse VALUES (?,?,?,?,?,?,?,?)", rows)
    db.execute("CREATE INDEX verse_by_chapter ON verse(translation, book, chapter)")
    db.commit()
    db.execute("VACUUM")
    report(db)
    db.close()
    print("wrote %s (%d bytes)" % (OUT, os.path.getsize(OUT)))


def report(db):
    q = lambda sql, *a: db.execute(sql, a).fetchall()
    for t in ("KJV", "WEB"):
        n, books = q("SELECT sum(end_number-number+1), count(DISTINCT book) FROM verse WHERE translation=?", t)[0]
        print("%s: %d verses, %d books" % (t, n, books))
    print("KJV chapters per book:", " ".join("%s %d" % r for r in q(
        "SELECT book, count(DISTINCT chapter) FROM verse WHERE translation='KJV' GROUP BY book ORDER BY rowid")))
    print("WEB titles: %d" % q("SELECT count(*) FROM verse WHERE title<>''")[0][0])
    kjv_total = q("SELECT sum(end_number-number+1) FROM verse WHERE translation='KJV'")[0][0]
    assert kjv_total == 31102, kjv_total
    assert q("SELECT count(DISTINCT chapter) FROM verse WHERE translation='KJV' AND book='PSA'")[0][0] == 150
    chap = "SELECT book, chapter, max(end_number) FROM verse WHERE translation=? GROUP BY book, chapter"
    kjv, web = ({(b, c): n for b, c, n in q(chap, t)} for t in ("KJV", "WEB"))
    for k in sorted(set(kjv) | set(web), key=lambda k: (BOOKS.index(k[0]), k[1])):
        if kjv.get(k) != web.get(k):
            print("  chapter %s %d: KJV %s verses, WEB %s" % (k[0], k[1], kjv.get(k), web.get(k)))
    have = "SELECT book, chapter, number, end_number FROM verse WHERE translation=?"
    web_nums = {(b, c, n) for b, c, s, e in q(have, "WEB") for n in range(s, e + 1)}
    missing = [(b, c, s) for b, c, s, e in q(have, "KJV") if (b, c, s) not in web_nums]
    print("  KJV verses with no WEB text: %d: %s" % (len(missing), " ".join("%s%d:%d" % m for m in missing)))
    print("  WEB joined verses:", q("SELECT book, chapter, number, end_number FROM verse WHERE number<>end_number"))
    show = "SELECT translation, book, chapter, number, style, title, text FROM verse WHERE "
    for where in ("book='JHN' AND chapter=3 AND number=16", "book='GEN' AND chapter=1 AND number=1",
                  "book='PSA' AND chapter=23 AND number=1",
                  "title<>'' LIMIT 1", "text LIKE '%'||char(57344)||'%' LIMIT 2"):
        for row in q(show + where):
            print("  " + repr(row))


if __name__ == "__main__":
    main()
