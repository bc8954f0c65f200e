/* Update prompt. Evaluated into the current page by the app; safe to evaluate more than once. */
(function(){
function el(tag,text,css){var e=document.createElement(tag);if(text)e.textContent=text;if(css)e.style.cssText=css;return e;}
function $(id){return document.getElementById(id);}
var BTN='border:0;border-radius:8px;padding:12px 20px;font-size:18px;margin-right:8px;';
window.MoUpdate={
 show:function(info){
  var old=$('mo-update');if(old)old.parentNode.removeChild(old);
  var o=el('div',null,'position:fixed;top:0;left:0;right:0;bottom:0;z-index:9999;background:rgba(0,0,0,.8);display:flex;align-items:center;justify-content:center;font:18px sans-serif;color:#eee');
  o.id='mo-update';
  var box=el('div',null,'background:#1a1a1a;border-radius:12px;padding:24px;width:520px;max-height:80vh;overflow:auto');
  box.appendChild(el('h2','Update '+info.versionName+' available','margin:0 0 8px;font-weight:400'));
  var ul=el('ul');(info.notes||[]).forEach(function(n){ul.appendChild(el('li',n));});box.appendChild(ul);
  var bar=el('div',null,'display:none;height:8px;background:#333;border-radius:4px;margin:12px 0');bar.id='mo-update-bar';
  var fill=el('div',null,'height:100%;width:0;background:#4d96ff;border-radius:4px');fill.id='mo-update-fill';bar.appendChild(fill);
  var msg=el('div',null,'min-height:24px;margin-bottom:12px;color:#999');msg.id='mo-update-msg';
  box.appendChild(bar);box.appendChild(msg);
  var now=el('button','Update now',BTN+'background:#4d96ff;color:#000');now.id='mo-update-now';
  now.onclick=function(){now.disabled=true;bar.style.display='block';fill.style.width='0';msg.textContent='0%';window.MoBridge&&MoBridge.updateNow();};
  box.appendChild(now);
  if(!info.mandatory){
   var later=el('button','Later',BTN+'background:#333;color:#eee');
   later.onclick=function(){window.MoBridge&&MoBridge.updateLater();if(o.parentNode)o.parentNode.removeChild(o);};
   box.appendChild(later);
  }
  o.appendChild(box);document.body.appendChild(o);
 },
 progress:function(p){
  var fill=$('mo-update-fill'),msg=$('mo-update-msg');if(!fill)return;
  $('mo-update-bar').style.display='block';fill.style.width=p+'%';msg.textContent=p+'%';
 },
 failed:function(){
  var msg=$('mo-update-msg'),now=$('mo-update-now');if(!msg)return;
  msg.textContent='Download failed';now.disabled=false;
 }
};
})();
