/* Diagnostics overlay. Evaluated into the current page by the app; safe to evaluate more than once. */
(function(){
function el(tag,text,css){var e=document.createElement(tag);if(text!=null)e.textContent=text;if(css)e.style.cssText=css;return e;}
function two(n){return ('0'+n).slice(-2);}
function row(cells){var tr=el('tr');cells.forEach(function(c){tr.appendChild(el('td',c,'padding:3px 8px;vertical-align:top;border-bottom:1px solid #333'));});return tr;}
var BTN='border:0;border-radius:8px;padding:12px 20px;font-size:18px;margin-right:8px;background:#333;color:#eee';
window.MoDiag={
 show:function(data){
  var old=document.getElementById('mo-diag');if(old)old.parentNode.removeChild(old);
  var o=el('div',null,'position:fixed;top:0;left:0;right:0;bottom:0;z-index:9998;background:#0e0e0e;color:#eee;font:15px sans-serif;padding:16px 24px;overflow:auto;box-sizing:border-box');
  o.id='mo-diag';
  o.appendChild(el('h2','Diagnostics · '+(data.version||''),'margin:0 0 12px;font-weight:400'));
  var send=el('button','Send report',BTN),close=el('button','Close',BTN),msg=el('span','','color:#999');
  msg.id='mo-diag-msg';send.id='mo-diag-send';
  send.onclick=function(){send.disabled=true;msg.textContent='Sending…';window.MoBridge&&MoBridge.sendDiagNow();};
  close.onclick=function(){if(o.parentNode)o.parentNode.removeChild(o);};
  var bar=el('div',null,'margin-bottom:12px');bar.appendChild(send);bar.appendChild(close);bar.appendChild(msg);o.appendChild(bar);
  var h=el('table',null,'border-collapse:collapse;margin-bottom:16px'),health=data.health||{};
  for(var k in health)h.appendChild(row([k,String(health[k])]));
  o.appendChild(h);
  var t=el('table',null,'border-collapse:collapse'),list=(data.entries||[]).slice().reverse();
  list.forEach(function(e){var d=new Date(e.time);
   t.appendChild(row([two(d.getHours())+':'+two(d.getMinutes())+':'+two(d.getSeconds()),e.level,e.tag,e.msg]));});
  o.appendChild(t);
  document.body.appendChild(o);
 },
 result:function(ok){
  var msg=document.getElementById('mo-diag-msg'),send=document.getElementById('mo-diag-send');if(!msg)return;
  msg.textContent=ok?'Report sent':'Sending failed';send.disabled=false;
 }
};
})();
