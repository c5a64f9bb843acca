#!/usr/bin/env python3
"""Makes the media, pages, popups, stand-in APKs, HTTPS key and trial database of the stand-in server
(stubs/server/data) from the sample catalogue, data/catalogue.tsv. Run once; what it makes is committed.
Needs espeak-ng, sox, oggenc, lame, ffmpeg, ImageMagick (/usr/bin/convert), aapt, keytool.
    python3 stubs/server/make-data.py"""
import os, shutil, sqlite3, subprocess, tempfile, zipfile

D = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
WWW, SPEECH = D + '/www', D + '/speech'
TMP = tempfile.mkdtemp()
BASE = 'http://localhost:18090/'


def run(*args):
    subprocess.run(args, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def out(path):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


def tables(name):
    """The sections of a data file, as the server reads them: {table: [row dict]}."""
    result, table, header = {}, None, None
    for line in open(os.path.join(D, name), encoding='utf-8').read().split('\n'):
        if line.startswith('#') or not line:
            continue
        if line.startswith('@'):
            table, header = line[1:], None
            result[table] = []
        elif header is None:
            header = [h.rstrip('*') for h in line.split('\t')]
        else:
            result[table].append(dict(zip(header, line.split('\t'))))
    return result


def speak(text, wav):
    """text spoken by espeak-ng: 16 kHz mono 16-bit PCM, silence trimmed (the app's recording format)."""
    raw = TMP + '/raw.wav'
    run('espeak-ng', '-v', 'en-us', '-s', '160', '-w', raw, text.replace('`', "'").replace('\u2019', "'"))
    run('sox', raw, '-r', '16000', '-b', '16', '-c', '1', out(wav),
        'silence', '1', '0.02', '0.5%', 'reverse', 'silence', '1', '0.02', '0.5%', 'reverse')
    return wav


def seconds(wav):
    return float(subprocess.run(['soxi', '-D', wav], check=True, capture_output=True, text=True).stdout)


def ogg(wav, path):  # a .yda file is the plain Ogg Vorbis audio (the LibYDA stand-in reads it so)
    run('oggenc', '-Q', '-q', '-1', '-o', out(path), wav)


def mp4(wav, path, label, color):
    png = TMP + '/frame.png'
    run('/usr/bin/convert', '-size', '160x120', 'xc:' + color, '-fill', 'white', '-pointsize', '16',
        '-gravity', 'center', '-annotate', '0', label, png)
    run('ffmpeg', '-y', '-loop', '1', '-framerate', '5', '-i', png, '-i', wav, '-t', str(seconds(wav)), '-c:v', 'libx264',
        '-crf', '40', '-preset', 'veryslow', '-pix_fmt', 'yuv420p', '-c:a', 'aac', '-b:a', '16k', '-ac', '1',
        '-movflags', '+faststart', out(path))


def jpg(path, size, text, color):
    run('/usr/bin/convert', '-size', size, 'xc:' + color, '-fill', '#203060', '-pointsize', '18',
        '-gravity', 'center', '-annotate', '0', text, '-quality', '40', out(path))


def concat(parts, wav):
    run('sox', *parts, out(wav))


def silence(sec):
    path = TMP + '/gap%d.wav' % int(sec * 1000)
    run('sox', '-n', '-r', '16000', '-b', '16', '-c', '1', path, 'trim', '0', str(sec))
    return path


def stamp(t):
    ms = int(round(t * 1000))
    return '%02d:%02d:%02d.%03d' % (ms // 3600000, ms // 60000 % 60, ms // 1000 % 60, ms % 1000)


# The unit's main audio: what is said, with the tag events of data/TagEventData.java where they fall.
SCRIPT = {
    1: ['PAGE0', 'Unit one. Fruit.', 0.3, 'R1', 'I like apples.', 'R2', 0.3, 'S1', 2.0, 'S2', 0.3,
        'PAGE0', 'Do you want an orange?', 0.3, 'V1', 'Look!', 'V2', 0.3, 'PQ0', 0.5, 'PQ2', 0.3,
        'J1', 'Think about it.', 'J2', 0.3, 'Apples are red. They are sweet.'],
    2: ['PAGE0', 'Unit two. School.', 0.3, 'LG1', 'Say it with me. I go to school by bus.', 'LG2', 0.3,
        'PA0', 0.5, 'PA2', 0.3, 'PAGE1', 'My teacher is kind.', 'PAGE2', 0.3, 'PI0', 0.5, 'PI2', 0.3,
        'We walk to school together.'],
    3: ['PAGE0', 'Unit three. Feelings.', 0.3, 'V', 0.5, 'How do you feel?', 'S0', 1.5, 'PAGE0', 0.3,
        'R1', 'I am very happy today.', 'R2', 0.3, 'PT0', 0.5, 'PT2', 0.3, 'I feel happy when I sing.'],
}
DICTATION = {1: ['Apples are red.'], 2: ['The bus is yellow.']}
VIDEO = {1: {'_v_1.mp4': 'Look!', '_1.mp4': 'Apples are red. They are sweet.'},
         2: {'_b.mp4': None}, 3: {'_1.mp4': 'How do you feel? I feel happy.'}}
COLORS = {1: '#c0392b', 2: '#2e86c1', 3: '#27ae60'}

PAGE_SCRIPT = """<script>
var recorded = '';
function stopAudio() {}
function fileNameFromApp(path) { recorded = path; }
function recordFromApp() { document.getElementById('play').disabled = false; }
function endSpdPlayer(done) {}
</script>"""
STYLE = ('<meta charset="utf-8"><meta name="viewport" content="width=device-width"><style>body{font:20px sans-serif;'
         'text-align:center;background:#fffbe6;color:#203060}button{font-size:20px;margin:8px;padding:8px 20px}</style>')
POPUPS = {
    1: {'quiz_01.html': '<h2>Which fruit is red?</h2>'
        + ''.join('<button onclick="bridge.sendQuizResult(\'1\', \'1\', \'2\', \'%d\')">%s</button>' % (i + 1, w)
                  for i, w in enumerate(['banana', 'apple', 'orange']))},
    2: {'activity_01.html': '<h2>Which are school things?</h2>'
        + ''.join('<label><input type="checkbox" value="%d">%s</label> ' % (i + 1, w)
                  for i, w in enumerate(['desk', 'apple', 'book']))
        + '<br><button onclick="var a=[];document.querySelectorAll(\'input:checked\').forEach(function(c){a.push(c.value)});'
          'bridge.sendQuizResult(\'1\', \'2\', \'1, 3\', a.join(\',\'))">OK</button>',
        'info_02.html': '<h2>School words</h2><p>desk &middot; book &middot; pencil &middot; teacher</p>'
        + '<button onclick="bridge.sendTouchAndPlayResult(\'2\', \'3\', \'true\')">Close</button>'},
    3: {'touch&play_01.html': '<h2>Say: &ldquo;I feel happy.&rdquo;</h2>'
        + '<button onclick="bridge.startDeviceRecord(\'null_1\', \'4\', \'1\')">Record</button>'
        + '<button onclick="bridge.stopDeviceRecord()">Stop</button>'
        + '<button id="play" disabled onclick="bridge.startRecordPlay(recorded)">Play</button>'
        + '<button onclick="bridge.sendTouchAndPlayResult(\'1\', \'4\', \'true\', \'done\')">Done</button>'},
}


def unit_content(unit, sentences, vanishing):
    s, b, u = int(unit['series_no']), int(unit['item_no']), int(unit['study_order'])
    stem = '%d_%d_%d' % (s, b, u)
    url = '%s/smartbefly/contents/study/%d/%d/%s' % (WWW, s, b, stem)
    parts, tags, said, t = [], [], [], 0.0
    for i, item in enumerate(SCRIPT[u]):
        if isinstance(item, float):
            parts.append(silence(item))
            t += item
        elif item.isupper() and ' ' not in item and not item.endswith(('.', '!', '?')):
            tags.append('%s\t%s' % (stamp(t), item))
        else:
            wav = speak(item, '%s/say%d_%d.wav' % (TMP, u, i))
            parts.append(wav)
            said.append(wav)
            t += seconds(wav)
    concat(parts, TMP + '/main.wav')
    ogg(TMP + '/main.wav', url + '.yda.txt')
    open(out(url + '.tag.txt'), 'w').write('\n'.join(tags) + '\n')
    concat(said, TMP + '/body.wav')
    if unit['is_cdn_b_file'] == '1':
        ogg(TMP + '/body.wav', url + '_b.yda.txt')
    for q in sentences:  # the speech references are the content's own audio, kept as WAV for the recogniser
        ogg(speak(q['sentence'], '%s/%s_p_%s.wav' % (SPEECH, stem, q['question_order'])), '%s_p_%s.yda.txt' % (url, q['question_order']))
    for q in vanishing:
        ogg(speak(q['text_sentence'], '%s/%s_vc_%s.wav' % (SPEECH, stem, q['question_order'])), '%s_vc_%s.yda.txt' % (url, q['question_order']))
    for n, text in enumerate(DICTATION.get(u, []), 1):
        ogg(speak(text, TMP + '/d.wav'), '%s_d_%d.yda.txt' % (url, n))
    for suffix, text in VIDEO[u].items():
        mp4(TMP + '/body.wav' if text is None else speak(text, TMP + '/v.wav'), url + suffix,
            'Unit %d' % u if text is None else text.split('.')[0].split('?')[0], COLORS[u])
    with zipfile.ZipFile(out('%s/smartbefly/contents/studyExt/HomeStudy/%d/%d/%s.zip' % (WWW, s, b, unit['study_unit_code'])), 'w') as z:
        for name, body in POPUPS[u].items():
            z.writestr(name, '<!DOCTYPE html><html><head>%s</head><body>%s%s</body></html>' % (STYLE, body, PAGE_SCRIPT))


def word_name(word):  # as ContentsUtil names a word's file
    return word.replace('?', '^').replace('\u2019', '`')


def apk(path, package, label):
    manifest = TMP + '/AndroidManifest.xml'
    open(manifest, 'w').write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" '
                              'android:versionCode="1" android:versionName="1.0"><application android:label="%s"/></manifest>'
                              % (package, label))
    run('aapt', 'package', '-f', '-M', manifest, '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', out(path))


def number(value):
    return value.lstrip('-').isdigit() and (value == '0' or not value.startswith('0'))


def trial_db(cat):
    """study_exp.db: the trial packages and options, and the trial plan with the units it studies (mcode 0), in a
    copy of the app's own database (its schema and version, src/main/assets), so that the app opens it unchanged."""
    path = out(WWW + '/experience/study_exp.db')
    shutil.copyfile(D + '/../../../src/main/assets/hssb_standard.db', path)
    db = sqlite3.connect(path)
    for table in ('tb_studyplan', 'wye_befly_study_unit', 'yfs_sm_word_question', 'yfs_sm_sentence_question',
                  'yfs_sm_pa_sentence_question', 'sbm_page'):
        db.execute('DROP TABLE %s' % table)
    db.execute('CREATE TABLE android_metadata (locale TEXT)')
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    db.execute('CREATE TABLE sbm_exp_package (program_index INTEGER, program_name TEXT, thumbnail_url TEXT)')
    db.execute('CREATE TABLE sbm_exp_option (trial_url TEXT)')
    db.execute('INSERT INTO sbm_exp_option VALUES (?)', (BASE + 'experience/trial.html',))
    plan = ['mcode', 'studyplanymd', 'itemcode', 'studyunitcode', 'restudycnt', 'endofbook', 'teststate', 'studyconfirm',
            'acode', 'tcode', 'telmanymd', 'studyexamyn', 'procdate', 'st_code', 'program_index', 'exp_name', 'study_idx']
    db.execute('CREATE TABLE tb_studyplan (%s)' % ', '.join(c + (' TEXT' if c in ('studyplanymd', 'studyunitcode', 'teststate', 'studyconfirm',
               'telmanymd', 'procdate', 'exp_name') else ' INTEGER') for c in plan))
    units = cat['wye_befly_study_unit'][:2]
    for i, unit in enumerate(units, 1):
        name = unit['seriesstudy_goal']
        db.execute('INSERT INTO sbm_exp_package VALUES (?, ?, ?)', (i, 'Smart English 2 - ' + name, BASE + 'images/books/main/7_12.jpg'))
        db.execute('INSERT INTO tb_studyplan VALUES (%s)' % ', '.join('?' * len(plan)),
                   (0, '2024-01-01', int(unit['product_no']), unit['study_unit_code'], 0, 0, '', '', 0, 0, '', 0, '', 0, i, name, i))
    codes = [u['study_unit_code'] for u in units]
    for table in ('wye_befly_study_unit', 'yfs_sm_word_question', 'yfs_sm_sentence_question', 'yfs_sm_pa_sentence_question', 'sbm_page'):
        rows = [r for r in cat[table] if r.get('study_unit_code', codes[0]) in codes and int(r.get('study_order', 1)) <= len(units)]
        typed = [c + (' INTEGER' if all(number(r[c]) for r in rows) else ' TEXT') for c in rows[0]]
        db.execute('CREATE TABLE %s (%s)' % (table, ', '.join(typed)))
        db.executemany('INSERT INTO %s VALUES (%s)' % (table, ', '.join('?' * len(typed))),
                       [[int(v) if number(v) else v for v in r.values()] for r in rows])
    db.commit()
    db.execute('VACUUM')
    db.close()


def main():
    cat = tables('catalogue.tsv')
    for d in (WWW, SPEECH):
        shutil.rmtree(d, ignore_errors=True)
    for unit in cat['wye_befly_study_unit']:
        code = unit['study_unit_code']
        unit_content(unit, [q for q in cat['yfs_sm_sentence_question'] if q['study_unit_code'] == code],
                     [q for q in cat['yfs_sm_pa_sentence_question'] if q['study_unit_code'] == code])
    for q in cat['yfs_sm_word_question']:
        wav = speak(q['question'], '%s/word/%s.wav' % (SPEECH, word_name(q['question'])))
        run('lame', '--quiet', '-b', '8', '-m', 'm', wav, out('%s/smartbefly/contents/word/%s.mp3' % (WWW, word_name(q['question']))))
    book = cat['wye_befly_study_unit'][0]
    s, rb = int(book['series_no']), int(book['real_book_no'])
    jpg('%s/smartbefly/contents/page/%d/%d/%d_%d_S_0.jpg' % (WWW, s, rb, s, rb), '240x320', 'Smart English 2\nBook %d\ncover' % rb, '#f6d365')
    for p in cat['sbm_page']:
        jpg('%s/smartbefly/contents/page/%d/%d/%d_%d_%s_%s.jpg' % (WWW, s, rb, s, rb, p['type'], p['page_no']), '240x320',
            'Smart English 2\nUnit %s\npage %s' % (p['study_order'], p['page_no']), '#e8f0ff')
    jpg('%s/images/books/main/%d_%d.jpg' % (WWW, s, rb), '120x160', 'Smart\nEnglish 2', '#f6d365')
    mp4(speak("Hello! Let's talk.", TMP + '/a.wav'), WWW + '/Anitalk/001_1AB_High.mp4', 'Hello!', '#8e44ad')
    apk(WWW + '/app/hssb_standard.apk', 'com.zalravan.hssb.student.standard', 'HSSB Standard')
    for app in cat['app_list']:
        apk(WWW + '/' + app['app_url'], app['app_package_name'], app['app_name'])
    trial_db(cat)
    for name, title in (('notice/notice.html', 'Notice'), ('notice/urgent.html', 'Urgent notice'), ('experience/trial.html', 'Trial')):
        open(out(WWW + '/' + name), 'w').write('<!DOCTYPE html><html><head>%s<title>%s</title></head><body><h2>%s</h2>'
                                               '<p>A page of the stand-in study server.</p></body></html>\n' % (STYLE, title, title))
    if not os.path.exists(D + '/localhost.p12'):
        run('keytool', '-genkeypair', '-alias', 'localhost', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '36500',
            '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost,ip:127.0.0.1', '-storetype', 'PKCS12',
            '-keystore', D + '/localhost.p12', '-storepass', 'stubserver')
    shutil.rmtree(TMP)


main()
