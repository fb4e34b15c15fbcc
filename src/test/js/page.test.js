// The page, run in jsdom with a stand-in for the Android bridge (utils/WebAppInterface) that
// keeps typed values the way AppPrefs does and throws when a key is read as another type.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const PAGE = fs.readFileSync(path.join(__dirname, '../../main/assets/www/index.html'), 'utf8');

function bridge() {
  const store = {}, calls = [];
  const put = (type) => (k, v) => { store[k] = { type, v }; };
  const get = (type) => (k, d) => {
    if (!(k in store)) return d;
    if (store[k].type !== type) throw new Error(k + ' is stored as ' + store[k].type + ', read as ' + type);
    return store[k].v;
  };
  const record = (name, ret) => (...args) => { calls.push([name, ...args]); return ret; };
  return {
    store, calls,
    saveState: put('string'), loadState: get('string'), saveBool: put('bool'), loadBool: get('bool'),
    saveLong: put('long'), loadLong: get('long'),
    clearAllData: () => { for (const k of Object.keys(store)) delete store[k]; },
    scheduleStatus: record('scheduleStatus'), cancelSchedule: record('cancelSchedule'),
    startMissedCallService: record('start'), stopMissedCallService: record('stop'),
    isServiceRunning: () => false, getBatteryLevel: () => 57, isAirplaneModeOn: () => false,
    getAppVersion: () => '2.0.0', getDeviceLocale: () => 'en',
    getPermissionsState: () => '{"callLog":false,"sms":false,"contacts":false}',
    requestPermissions: record('requestPermissions'), shareText: record('share'), vibrate: record('vibrate'),
  };
}

function open() {
  const android = bridge();
  const dom = new JSDOM(PAGE, { runScripts: 'dangerously',
    beforeParse(window) { window.Android = android; window.confirm = () => true; } });
  const w = dom.window, $ = (id) => w.document.getElementById(id);
  const change = (id, value) => {
    if (typeof value === 'boolean') $(id).checked = value; else $(id).value = value;
    $(id).dispatchEvent(new w.Event('change'));
  };
  return { android, w, $, change };
}

test('each control saves under its key and type, and each callback updates the page', () => {
  const { android, w, $, change } = open();
  const value = (k) => android.store[k] && android.store[k].v;
  const type = (k) => android.store[k] && android.store[k].type;

  $('name').value = 'Asha';
  $('saveName').click();
  assert.deepStrictEqual([value('user_name'), value('onboard_done'), type('onboard_done')], ['Asha', true, 'bool']);

  $('statusText').value = 'In a Meeting';
  $('statusAvail').value = '15:00';
  $('setStatus').click();
  assert.deepStrictEqual(['status_text', 'status_icon', 'status_avail', 'status_no_time', 'status_active']
    .map((k) => [k, value(k)]), [['status_text', 'In a Meeting'], ['status_icon', 'ti-clock'],
    ['status_avail', '15:00'], ['status_no_time', false], ['status_active', true]]);
  assert.strictEqual(type('status_since'), 'long');
  assert.match($('statusNow').textContent, /^Asha is in a meeting until 15:00/);

  change('lang', 'fr'); change('template', 'custom'); change('customText', '{name}: {status}');
  change('includeTime', false); change('who', 'contacts'); change('smsEnabled', false);
  change('dndEnabled', true); change('dndFrom', '23:00'); change('dndTo', '06:30'); change('dndText', 'asleep');
  assert.deepStrictEqual(['lang', 'global_template', 'custom_template_text', 'include_time', 'who_setting',
    'sms_enabled', 'dnd_enabled', 'dnd_from', 'dnd_to', 'dnd_status_text'].map(value),
    ['fr', 'custom', '{name}: {status}', false, 'contacts', false, true, '23:00', '06:30', 'asleep']);
  change('adDriving', true);
  assert.deepStrictEqual(JSON.parse(value('autodetect_json')), { flight: false, driving: true, battery: false });

  $('schText').value = 'In class'; $('schStart').value = '09:00'; $('schEnd').value = '10:00';
  $('schRepeat').value = 'weekdays';
  $('addSchedule').click();
  const [call] = android.calls.filter((c) => c[0] === 'scheduleStatus');
  assert.deepStrictEqual(call.slice(2), ['In class', 'ti-clock', '09:00', '10:00', 'weekdays']);
  assert.strictEqual(JSON.parse(value('schedules_json'))[0].id, call[1]);
  $('schedules').querySelector('button').click();
  assert.deepStrictEqual(android.calls.at(-1), ['cancelSchedule', call[1]]);
  assert.deepStrictEqual(JSON.parse(value('schedules_json')), []);

  $('clearStatus').click();
  assert.strictEqual(value('status_active'), false);

  android.saveState('call_log_json', JSON.stringify([{ name: '', number: '+15550100', time: '3 Dec, 9:05 am',
    smsText: 'Asha: busy', smsSent: true }]));
  android.saveState('stats_json', '{"totalMissed":1.0,"totalSms":1.0}');
  w.onNativeStatusChanged();
  assert.match($('log').textContent, /\+15550100 · 3 Dec, 9:05 am.*Asha: busy.*SMS sent/);
  assert.strictEqual($('stats').textContent, 'Missed calls: 1 · SMS sent: 1');

  w.onPermissionResult({ callLog: true, sms: true, contacts: false });
  assert.strictEqual($('perms').textContent, 'Call log ✓ · SMS ✓ · Contacts ✗');
  w.onNativeSmsFailed('radio_off');
  assert.strictEqual($('smsFail').textContent, 'Last SMS failed: radio_off');
  w.onBatteryOptimizationChanged(false);
  assert.match($('battery').textContent, /restricted/);
  assert.strictEqual(w.handleAndroidBack(), false);
  assert.match($('device').textContent, /Battery 57% · Airplane mode off · v2.0.0 · en/);

  $('reset').click();
  assert.deepStrictEqual(Object.keys(android.store), []);
});

test('an empty status or a schedule without a start is refused and nothing is saved', () => {
  const { android, $ } = open();
  $('statusText').value = '   ';
  $('setStatus').click();
  $('schText').value = 'Gym';
  $('addSchedule').click();
  assert.deepStrictEqual(android.store, {});
  assert.deepStrictEqual(android.calls, []);
  assert.match($('msg').textContent, /needs a status and a start time/);
});
